package kd.bos.stubs.servers;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.siit.image.wscommon.tools.Encryptions;

/**
 * Replacement of the new-API GXHC (国信合成) image system: the five /siitservice/... JSON routes. Each body is
 * {"safety":{time,barcode,useraccount,clientcode,ticket},"params":{…}}; the ticket must be
 * md5hex(time + clientcode + barcode + useraccount + "KINGDEE"). Answers {"status":true,"data":…} or
 * {"status":false,"errorCode":…,"errorMessage":…}. addFlow puts the bar code into ImageStore; the other
 * routes answer from it, an unknown bar code with errorCode "E004".
 */
public class NgxhcServer extends ReplacementServer {
    private static final String JSON = "application/json;charset=utf-8";
    private static final String ISV = "KINGDEE";

    public NgxhcServer() {
        route("/siitservice/startFlow/addFlow", JSON, r -> checked(r, this::addFlow));
        route("/siitservice/login/createLoginPoint", JSON, r -> checked(r, this::loginPoint));
        route("/siitservice/reScanApi/rescan", JSON, r -> checked(r, this::rescan));
        route("/siitservice/createImagePathApi/createImagePath", JSON, r -> checked(r, this::imagePath));
        route("/siitservice/todeleteApi/deleteBill", JSON, r -> checked(r, this::deleteBill));
    }

    private interface Route {
        String answer(String barcode, JSONObject params);
    }

    private String checked(Request request, Route route) {
        JSONObject in = JSONObject.parseObject(request.body);
        JSONObject safety = in.getJSONObject("safety");
        if (safety == null) {
            return error("E001", "缺少safety");
        }
        String barcode = safety.getString("barcode");
        String ticket = Encryptions.getMD5str(safety.getString("time") + safety.getString("clientcode") + barcode
                + safety.getString("useraccount") + ISV);
        if (!ticket.equalsIgnoreCase(safety.getString("ticket"))) {
            return error("E002", "安全校验失败");
        }
        JSONObject params = in.getJSONObject("params");
        return route.answer(barcode, params == null ? new JSONObject() : params);
    }

    private String addFlow(String barcode, JSONObject params) {
        if (barcode == null || !barcode.equals(params.getString("barcode")) || params.getString("billcode") == null) {
            return error("E003", "条形码和单据编号不能为空");
        }
        if (ImageStore.get(barcode) != null) {
            return error("E005", "条形码已存在：" + barcode);
        }
        ImageStore.Image image = ImageStore.create(barcode);
        for (Map.Entry<String, Object> field : params.entrySet()) {
            image.data.put(field.getKey(), String.valueOf(field.getValue()));
        }
        image.operations.add("addFlow");
        return ok(null);
    }

    private String loginPoint(String barcode, JSONObject params) {
        if (params.getString("useraccount") == null) {
            return error("E003", "登陆账号不能为空");
        }
        return ok(url() + "/siitweb/scan?useraccount=" + params.getString("useraccount"));
    }

    private String rescan(String barcode, JSONObject params) {
        ImageStore.Image image = ImageStore.get(barcode);
        if (image == null) {
            return unknown(barcode);
        }
        synchronized (image) {
            if (!ImageStore.SCANNED.equals(image.state)) {
                return error("E006", "单据当前状态不允许退回重扫：" + barcode);
            }
            image.state = ImageStore.REJECTED;
            image.operations.add("rescan:" + params.getString("reason"));
        }
        return ok(null);
    }

    private String imagePath(String barcode, JSONObject params) {
        return ImageStore.get(barcode) == null ? unknown(barcode)
                : ok(url() + "/siitweb/view?barcode=" + barcode + "&useraccount=" + params.getString("useraccount"));
    }

    private String deleteBill(String barcode, JSONObject params) {
        ImageStore.Image image = ImageStore.remove(barcode);
        if (image == null) {
            return unknown(barcode);
        }
        image.operations.add("delete:" + params.getString("deletetype") + ":" + params.getString("reason"));
        return ok(null);
    }

    private static String unknown(String barcode) {
        return error("E004", "条形码不存在：" + barcode);
    }

    private static String ok(String data) {
        JSONObject out = new JSONObject();
        out.put("status", true);
        out.put("data", data);
        return out.toJSONString();
    }

    private static String error(String code, String message) {
        JSONObject out = new JSONObject();
        out.put("status", false);
        out.put("errorCode", code);
        out.put("errorMessage", message);
        return out.toJSONString();
    }
}
