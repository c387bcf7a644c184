package kd.bos.stubs.servers;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the DKWS (道可维斯) image system on Linux: the /api/ThirdPartyInvoking/* routes. Each takes a
 * form-encoded body whose field InputJson holds the JSON and answers {"errorCode","errorText"}; errorCode "1"
 * is success and errorText then carries the URL. Images are those held in ImageStore (the scan client puts them
 * there); an unknown number is answered with errorCode "-1".
 */
public class DkwsLinuxServer extends ReplacementServer {
    private static final String BASE = "/api/ThirdPartyInvoking/";

    public DkwsLinuxServer() {
        route(BASE, "application/json;charset=utf-8", this::answer);
    }

    private String answer(Request request) {
        String input = request.bodyParam("InputJson");
        if (input == null) {
            return reply("0", "缺少参数InputJson");
        }
        JSONObject in = JSONObject.parseObject(input);
        if (in.getString("ThirdSystemName") == null) {
            return reply("0", "第三方系统名称不能为空");
        }
        String op = request.path.substring(BASE.length());
        switch (op) {
            case "SingleSignON":
                if (in.getString("UserID") == null) {
                    return reply("0", "人员代码不能为空");
                }
                return ok(url() + "/Scan/Home.html?UserID=" + in.getString("UserID") + "&ScanLocation="
                        + in.getString("ScanLocation"));
            case "GetViewUrl":
                return held(in.getString("BillNo")) ? ok(url() + "/Views.html?BillNo=" + in.getString("BillNo"))
                        : unknown(in.getString("BillNo"));
            case "CreateImagePaths":
            case "GetMobileViewUrl":
                List<String> billNos = billNos(in);
                for (String billNo : billNos) {
                    if (!held(billNo)) {
                        return unknown(billNo);
                    }
                }
                String page = "GetMobileViewUrl".equals(op) ? "/phoneViews.html" : "/Views.html";
                return ok(url() + page + "?BillNos=" + String.join(",", billNos));
            case "RejectImage":
                return change(in, ImageStore.SCANNED, ImageStore.REJECTED, "当前状态不允许退扫");
            case "DestroyBillImage":
                String billNo = in.getString("BillNo");
                ImageStore.Image image = ImageStore.get(billNo);
                if (image == null) {
                    return unknown(billNo);
                }
                image.operations.add("destroy:" + in.getString("DestroyReason"));
                ImageStore.remove(billNo);
                return ok(billNo);
            default:
                return reply("0", "接口不存在：" + op);
        }
    }

    private String change(JSONObject in, String from, String to, String refused) {
        ImageStore.Image image = ImageStore.get(in.getString("BillNo"));
        if (image == null) {
            return unknown(in.getString("BillNo"));
        }
        synchronized (image) {
            if (!from.equals(image.state)) {
                return reply("-2", refused);
            }
            image.state = to;
            image.data.put("OperationUser", String.valueOf(in.getString("OperationUser")));
            image.operations.add("reject:" + in.getString("ReScanReason"));
        }
        return ok(image.imageNo);
    }

    private static List<String> billNos(JSONObject in) {
        JSONArray array = in.getJSONArray("BillNos");
        return array == null ? Arrays.<String>asList() : array.toJavaList(String.class);
    }

    private static boolean held(String billNo) {
        return ImageStore.get(billNo) != null;
    }

    private static String ok(String text) {
        return reply("1", text);
    }

    private static String unknown(String billNo) {
        return reply("-1", "影像编码不存在：" + billNo);
    }

    private static String reply(String code, String text) {
        JSONObject out = new JSONObject();
        out.put("errorCode", code);
        out.put("errorText", text);
        return out.toJSONString();
    }
}
