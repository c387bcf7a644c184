package kd.bos.stubs.servers;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the FPY (发票云) image system. POST /archivebase/scan/login/token checks the client id, the
 * client secret and sign = md5hex(clientId + clientSecret + timestamp) and hands out an access token; every
 * /imgsys/bill/...?access_token= route checks the token (errcode "1300" for one it did not issue or has
 * expired) and answers {"errcode":"0000","data":{"url":…}} or {"errcode":…,"description":…}. The bills
 * pushed by erpBillPush are kept in ImageStore; a number not held is answered with errcode "1004".
 */
public class FpyServer extends ReplacementServer {
    private static final String JSON = "application/json;charset=utf-8";
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public FpyServer(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        route("/archivebase/scan/login/token", JSON, this::token);
        route("/imgsys/bill/", JSON, this::bill);
    }

    /** Expires every token handed out so far, as the system does when their time is up. */
    public void expireTokens() {
        tokens.clear();
    }

    private String token(Request request) {
        JSONObject in = JSONObject.parseObject(request.body);
        String sign = DigestUtils.md5Hex(in.getString("clientId") + in.getString("clientSecret") + in.getString("timestamp"));
        if (!clientId.equals(in.getString("clientId")) || !clientSecret.equals(in.getString("clientSecret"))
                || !sign.equalsIgnoreCase(in.getString("sign"))) {
            return error("1100", "clientId、clientSecret或签名不正确");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JSONObject data = new JSONObject();
        data.put("accessToken", token);
        // The 7200 reported here is never enforced: a token stays valid until expireTokens()
        // clears the set, whereas the service itself lets tokens lapse once their time is up.
        data.put("expiresTime", 7200);
        return success(data);
    }

    private String bill(Request request) {
        if (!tokens.contains(String.valueOf(request.param("access_token")))) {
            return error("1300", "access_token无效或已过期");
        }
        JSONObject in = JSONObject.parseObject(request.body);
        String op = request.path.substring("/imgsys/bill/".length());
        if ("outside/getHomeUrl".equals(op)) {
            return url("/imgsys/home?language=" + in.getString("language"));
        }
        if ("signPost/erpBillPush".equals(op)) {
            return push(in);
        }
        String no = "signPost/erpBillEnablePost".equals(op) ? in.getString("fscanBillNo") : in.getString("scanBillNo");
        ImageStore.Image image = ImageStore.get(no);
        if (image == null) {
            return error("1004", "单据不存在：" + no);
        }
        synchronized (image) {
            switch (op) {
                case "outside/getScanUrl":
                    return url("/imgsys/view?scanBillNo=" + no);
                case "h5/getH5ViewPageUrl":
                    return url("/imgsys/h5/view?scanBillNo=" + no + "&language=" + in.getString("language"));
                case "outside/reject":
                    if (!ImageStore.SCANNED.equals(image.state)) {
                        return error("1005", "单据未上传影像，不能退扫：" + no);
                    }
                    image.state = ImageStore.REJECTED;
                    image.operations.add("reject:" + in.getString("rejectReason"));
                    return success(null);
                case "outside/reject/cancel":
                    if (!ImageStore.REJECTED.equals(image.state)) {
                        return error("1006", "单据未退扫，不能取消退扫：" + no);
                    }
                    image.state = ImageStore.SCANNED;
                    image.operations.add("cancelReject:" + in.getString("cancelRejectReason"));
                    return success(null);
                case "outside/delete":
                    image.operations.add("delete:" + in.getString("deleteReason"));
                    ImageStore.remove(no);
                    return success(null);
                case "outside/review":
                    image.data.put("reviewed", "true");
                    image.operations.add("review");
                    return success(null);
                case "signPost/erpBillEnablePost":
                    image.data.put("enableArchive", "true");
                    image.operations.add("enableArchive");
                    return success(null);
                default:
                    return error("1404", "接口不存在：" + op);
            }
        }
    }

    /** erpBillPush: the bill is held under its scan number; a number held for another bill is refused. */
    private String push(JSONObject in) {
        String no = in.getString("fscanBillNo");
        String billId = in.getString("fbillId");
        if (no == null || billId == null || in.getString("fbillTypeCode") == null) {
            return error("1001", "fscanBillNo、fbillId、fbillTypeCode不能为空");
        }
        ImageStore.Image image = ImageStore.create(no);
        synchronized (image) {
            String heldBill = image.data.putIfAbsent("fbillId", billId);
            if (heldBill != null && !heldBill.equals(billId)) {
                return error("1002", "影像编码已被其他单据使用：" + no);
            }
            for (Map.Entry<String, Object> field : in.entrySet()) {
                image.data.put(field.getKey(), String.valueOf(field.getValue()));
            }
            image.operations.add("erpBillPush");
        }
        return success(null);
    }

    private String url(String path) {
        JSONObject data = new JSONObject();
        data.put("url", url() + path);
        return success(data);
    }

    private static String success(JSONObject data) {
        JSONObject out = new JSONObject();
        out.put("errcode", "0000");
        out.put("description", "成功");
        out.put("data", data);
        return out.toJSONString();
    }

    private static String error(String errcode, String description) {
        JSONObject out = new JSONObject();
        out.put("errcode", errcode);
        out.put("description", description);
        return out.toJSONString();
    }
}
