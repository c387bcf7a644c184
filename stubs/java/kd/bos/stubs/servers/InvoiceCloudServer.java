package kd.bos.stubs.servers;

import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Replacement of the invoice cloud (发票云), as InvoiceUtil calls it.
 * POST /base/oauth/token, body {"client_id","sign","timestamp"} with sign = md5 hex (lowercase, 32 digits)
 * of client_id + client secret + timestamp: answers {"errcode":"0000","access_token","expires_in"}
 * with a new token, or errcode "1001" when the client or the sign is wrong.
 * POST /m3/bill/invoice/img/analyze/multiple/check?access_token=…, body the Base64 text of one scanned page:
 * answers {"errcode":"0000","description","data":[…]} with the invoices the page shows (InvoiceImages), each
 * given a serialNo and checked (checkStatus "1" when its amounts agree, else "0" with checkErrcode "0009");
 * a token it did not issue answers errcode "1300", a page it cannot read errcode "1005".
 */
public class InvoiceCloudServer extends ReplacementServer {
    private static final String JSON = "application/json;charset=UTF-8";
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public InvoiceCloudServer(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
        route("/base/oauth/token", JSON, this::token);
        route("/m3/bill/invoice/img/analyze/multiple/check", JSON, this::check);
    }

    private String token(Request request) {
        JSONObject body = JSONObject.parseObject(request.body);
        String clientId = body.getString("client_id");
        String secret = clientId == null ? null : clients.get(clientId);
        if (secret == null || !DigestUtils.md5Hex(clientId + secret + body.getString("timestamp")).equals(body.getString("sign"))) {
            return answer("1001", "client_id或sign错误").toJSONString();
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JSONObject answer = answer("0000", "操作成功");
        answer.put("access_token", token);
        answer.put("expires_in", 7200);
        return answer.toJSONString();
    }

    private String check(Request request) {
        String token = request.param("access_token");
        if (token == null || !tokens.contains(token)) {
            return answer("1300", "token无效或已过期").toJSONString();
        }
        JSONArray invoices;
        try {
            invoices = InvoiceImages.read(Base64.getDecoder().decode(request.body.trim()));
        } catch (IllegalArgumentException e) {
            invoices = null;
        }
        if (invoices == null) {
            return answer("1005", "图片无法识别").toJSONString();
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            invoice.put("serialNo", UUID.randomUUID().toString().replace("-", ""));
            boolean agree = InvoiceImages.amountsAgree(invoice);
            invoice.put("checkStatus", agree ? "1" : "0");
            if (!agree) {
                invoice.put("checkErrcode", "0009");
            }
        }
        JSONObject answer = answer("0000", "操作成功");
        answer.put("data", invoices);
        return answer.toJSONString();
    }

    private static JSONObject answer(String errcode, String description) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        return answer;
    }
}
