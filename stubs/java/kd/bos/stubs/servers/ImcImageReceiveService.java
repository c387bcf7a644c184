package kd.bos.stubs.servers;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement of the IMC (星瀚发票云) in-platform service imc/bds/ImageReceiveService, which the module calls
 * through DispatchServiceHelper.invokeBizService with one JSON parameter. Each method changes the shared
 * ImageStore and answers {errcode, description[, data]}: "0000" on success, "1001" when the image number is
 * not held, "1002" when the image's state does not allow the operation or a pushed number is held for another
 * bill.
 */
public class ImcImageReceiveService {

    public Map<String, Object> pushImageInfo(Map<String, Object> param) {
        String no = (String) param.get("fscanBillNo");
        if (no == null || no.isEmpty()) {
            return answer("1003", "fscanBillNo为空");
        }
        ImageStore.Image image = ImageStore.create(no);
        String heldBill = image.data.get("fbillId");
        if (heldBill != null && !heldBill.equals(String.valueOf(param.get("fbillId")))) {
            return answer("1002", "影像编码已被其他单据使用：" + no);
        }
        for (Map.Entry<String, Object> e : param.entrySet()) {
            if (e.getValue() != null) {
                image.data.put(e.getKey(), e.getValue().toString());
            }
        }
        image.operations.add("pushImageInfo");
        return answer("0000", "成功");
    }

    public Map<String, Object> rescan(Map<String, Object> param) {
        return change(param, "rescan", ImageStore.SCANNED, ImageStore.REJECTED);
    }

    public Map<String, Object> cancelRescan(Map<String, Object> param) {
        return change(param, "cancelRescan", ImageStore.REJECTED, ImageStore.SCANNED);
    }

    public Map<String, Object> destroyImage(Map<String, Object> param) {
        ImageStore.Image image = ImageStore.remove((String) param.get("scanBillNo"));
        return image == null ? answer("1001", "单据不存在") : answer("0000", "成功");
    }

    public Map<String, Object> auditImage(Map<String, Object> param) {
        return held(param.get("scanBillNo"), "auditImage");
    }

    public Map<String, Object> erpBillEnablePost(Map<String, Object> param) {
        return held(param.get("fscanBillNo"), "erpBillEnablePost");
    }

    public Map<String, Object> viewPhoto(Map<String, Object> param) {
        return view(param, "/imgsys/bill/pc/view?scanBillNo=");
    }

    public Map<String, Object> getH5ViewPageUrl(Map<String, Object> param) {
        return view(param, "/imgsys/bill/h5/view?scanBillNo=");
    }

    public Map<String, Object> getScanHomeUrl(Map<String, Object> param) {
        Map<String, Object> result = answer("0000", "成功");
        result.put("data", url("/imgsys/scan/home?language=" + param.get("language")));
        return result;
    }

    private Map<String, Object> view(Map<String, Object> param, String path) {
        String no = (String) param.get("scanBillNo");
        Map<String, Object> result = held(no, "viewPhoto");
        if ("0000".equals(result.get("errcode"))) {
            result.put("data", url(path + no));
        }
        return result;
    }

    private Map<String, Object> held(Object no, String operation) {
        ImageStore.Image image = ImageStore.get((String) no);
        if (image == null) {
            return answer("1001", "单据不存在");
        }
        image.operations.add(operation);
        return answer("0000", "成功");
    }

    private Map<String, Object> change(Map<String, Object> param, String operation, String from, String to) {
        ImageStore.Image image = ImageStore.get((String) param.get("scanBillNo"));
        if (image == null) {
            return answer("1001", "单据不存在");
        }
        if (!from.equals(image.state)) {
            return answer("1002", "单据状态不允许" + operation);
        }
        image.state = to;
        image.operations.add(operation);
        return answer("0000", "成功");
    }

    private static Map<String, Object> url(String url) {
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        return data;
    }

    private static Map<String, Object> answer(String errcode, String description) {
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }
}
