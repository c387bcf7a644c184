package kd.bos.stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the Institute invoice recogniser (研究院), at the url the test writes into the
 * task_paramcontrol setting invoiceurl (recognizeUrl()). POST, JSON body client_id,
 * client_secret, accessKeyId, uid, url: it fetches the image at url (a scanned page, or the image viewer's
 * page, whose downloaddata.ashx links it follows, pageOrder = the link's index) and answers
 * {"errcode":0,"data":{"resultNum","resultList":[{"pageOrder","fpdm","fphm","kprq","invoiceType","hasSeal",
 * "verifyStatus","otherInfo":{"sale":{…},"purchaser":{…,"sum_money","sum_tax","sum","service":[…]}}}]}}
 * with the invoices the pages show (InvoiceImages; verifyStatus 1 when the amounts agree). Wrong credentials
 * answer errcode 403, an image it cannot fetch 404, pages it cannot read 401.
 */
public class InstituteServer extends ReplacementServer {
    private static final Pattern LINK = Pattern.compile("href='(downloaddata\\.ashx[^']*)'");
    /** The cloud's invoice type codes → the Institute's. */
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        TYPES.put("1", "10");
        TYPES.put("2", "05");
        TYPES.put("3", "04");
        TYPES.put("4", "01");
        TYPES.put("5", "104");
        TYPES.put("12", "03");
    }
    private final String clientSecret;
    private final String accessKeyId;

    public InstituteServer(String clientSecret, String accessKeyId) {
        this.clientSecret = clientSecret;
        this.accessKeyId = accessKeyId;
        route("/ocr/invoice/recognize", "application/json;charset=UTF-8", this::recognize);
    }

    public String recognizeUrl() {
        return url() + "/ocr/invoice/recognize";
    }

    private String recognize(Request request) {
        JSONObject body = JSONObject.parseObject(request.body);
        if (!clientSecret.equals(body.getString("client_secret")) || !accessKeyId.equals(body.getString("accessKeyId"))) {
            return answer(403, "client_secret或accessKeyId错误", new JSONObject());
        }
        List<byte[]> pages;
        try {
            pages = pages(body.getString("url"));
        } catch (IOException | RuntimeException e) {
            return answer(404, "影像地址无法访问", new JSONObject());
        }
        JSONArray results = new JSONArray();
        boolean read = false;
        for (int page = 0; page < pages.size(); page++) {
            JSONArray invoices = InvoiceImages.read(pages.get(page));
            read |= invoices != null;
            for (int i = 0; invoices != null && i < invoices.size(); i++) {
                results.add(result(invoices.getJSONObject(i), page));
            }
        }
        if (!read) {
            return answer(401, "识别失败，影像不清晰", new JSONObject());
        }
        JSONObject data = new JSONObject();
        data.put("resultNum", results.size());
        data.put("resultList", results);
        return answer(0, "识别成功", data);
    }

    private static JSONObject result(JSONObject invoice, int page) {
        JSONObject sale = new JSONObject();
        sale.put("name", invoice.getString("salerName"));
        sale.put("taxpayerId", invoice.getString("salerTaxNo"));
        sale.put("address_PhoneNumber", invoice.getString("salerAddressPhone"));
        sale.put("bank_AccountNumber", invoice.getString("salerAccount"));
        JSONObject purchaser = new JSONObject();
        purchaser.put("name", invoice.getString("buyerName"));
        purchaser.put("taxpayerId", invoice.getString("buyerTaxNo"));
        purchaser.put("address_PhoneNumber", invoice.getString("buyerAddressPhone"));
        purchaser.put("bank_AccountNumber", invoice.getString("buyerAccount"));
        purchaser.put("sum_money", invoice.getString("invoiceMoney"));
        purchaser.put("sum_tax", invoice.getString("taxAmount"));
        purchaser.put("sum", invoice.getString("totalAmount"));
        JSONArray service = new JSONArray();
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject line = new JSONObject();
            line.put("service", item.getString("goodsName"));
            line.put("specification_model", item.getString("specModel"));
            line.put("number", item.getString("num"));
            line.put("unitPrice", item.getString("unitPrice"));
            line.put("amount", item.getString("detailAmount"));
            line.put("tax", item.getString("taxAmount"));
            line.put("taxRate", item.getString("taxRate"));
            service.add(line);
        }
        purchaser.put("service", service);
        JSONObject otherInfo = new JSONObject();
        otherInfo.put("sale", sale);
        otherInfo.put("purchaser", purchaser);
        JSONObject result = new JSONObject();
        result.put("pageOrder", page);
        result.put("fpdm", invoice.getString("invoiceCode"));
        result.put("fphm", invoice.getString("invoiceNo"));
        result.put("kprq", invoice.getString("invoiceDate"));
        String type = invoice.getString("invoiceType");
        result.put("invoiceType", TYPES.containsKey(type) ? TYPES.get(type) : type);
        result.put("hasSeal", invoice.getBooleanValue("hasSeal"));
        result.put("verifyStatus", InvoiceImages.amountsAgree(invoice) ? 1 : 0);
        result.put("otherInfo", otherInfo);
        return result;
    }

    /** The scanned pages at the url: the one page, or the pages the viewer page links to. */
    private static List<byte[]> pages(String url) throws IOException {
        byte[] bytes = fetch(new URL(url));
        List<byte[]> pages = new ArrayList<>();
        if (InvoiceImages.read(bytes) != null) {
            pages.add(bytes);
            return pages;
        }
        Matcher link = LINK.matcher(new String(bytes, StandardCharsets.UTF_8));
        while (link.find()) {
            pages.add(fetch(new URL(new URL(url), link.group(1))));
        }
        return pages;
    }

    private static byte[] fetch(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    private static String answer(int errcode, String description, JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer.toJSONString();
    }
}
