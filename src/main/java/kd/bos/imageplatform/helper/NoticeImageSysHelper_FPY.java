/*
 * Calls the invoice-cloud image service over HTTPS to get a scan home page or viewing URL, reject
 * and un-reject scans, delete and audit images, push bill details, and report whether a bill may
 * be archived. Each call first goes through buildRequestUrl, which finds the enabled image system,
 * appends its access token to the route and puts the base URL and token into the parameter map.
 * The map is then serialized as the request body, and only after that is the token removed so that
 * it stays out of the log. A response counts as success only when its errcode equals the success
 * code.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 此类用于发票云实现
 */
public class NoticeImageSysHelper_FPY extends NoticeImageSysHelper {

    /**
     * Each route ends in "access_token=", so buildRequestUrl can append the token directly as the
     * query value.
     */
    private static final String HOME_URL = "/imgsys/bill/outside/getHomeUrl?access_token=";  //获取采集首页
    private static final String IMAGE_URL = "/imgsys/bill/outside/getScanUrl?access_token=";//获取影像查看url
    private static final String APP_IMAGE_URL = "/imgsys/bill/h5/getH5ViewPageUrl?access_token=";//app获取影像详情查看url
    private static final String REJECT_URL = "/imgsys/bill/outside/reject?access_token=";//影像退扫
    private static final String REPEAL_URL = "/imgsys/bill/outside/reject/cancel?access_token=";//取消影像退扫
    private static final String DELETE_URL = "/imgsys/bill/outside/delete?access_token="; //删除影像
    private static final String REVIEW_URL = "/imgsys/bill/outside/review?access_token=";//影像审核
    private static final String PUSH_URL = "/imgsys/bill/signPost/erpBillPush?access_token=";//单据信息推送
    private static final String ENABLE_ARCHIVE_URL = "/imgsys/bill/signPost/erpBillEnablePost?access_token=";//影像是否可以归档
    private final static Log log = LogFactory.getLog(NoticeImageSysHelper_FPY.class);
    /**
     * The errcode value in a response that marks success; any other value, or a missing errcode,
     * is handled as a failure.
     */
    private static final String ERRORDESCNO_SUCCESS = "0000";    //发票云接口返回成功错误码
    private static final String ERRORDESCNO_TOKEN_INVAILD = "1300";  //发票云接口返回token异常错误码
    /**
     * Retry settings for the archive notice: the delay grows with the attempt number, so the three
     * retries wait 1000, 2000 and 3000 ms.
     */
    private static final int DEFAULT_MAX_RETRY = 3;  // 默认最大重试3次
    private static final int DEFAULT_BASE_DELAY = 1000; //默认延时1000ms
    public final String symbol = "FPY";//发票云

    /**
     * Returns the "url" field of the response data, with the current UI language sent in the body;
     * a non-success errcode raises a plain Exception that carries the whole response JSON.
     */
    @Override
    public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(HOME_URL, params);
        params.put("language", Lang.get().name());
        // The body is serialized while the token is still in the map, so the request carries it;
        // removing it afterwards affects only the logged copy.
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("获取采集首页，参数：" + params);

        // 请求接口
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-getHome", requestUrl, requestParam);
        log.info("获取采集首页，响应结果：" + responseData);
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERRORDESCNO_SUCCESS.equals(errcode)) {
            JSONObject data = jsonObject.getJSONObject("data");
            return data.getString("url");
        } else {
            throw new Exception(
                    String.format(ResManager.loadKDString("获取采集首页失败，发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_2", "bos-image-formplugin"), jsonObject.toJSONString()));
        }
    }

    /**
     * Asks the service to reject the scan identified by the bar code, with the given reason;
     * returns "1" on success and otherwise throws a KDBizException containing the response JSON.
     */
    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(REJECT_URL, params);
        params.put("scanBillNo", rescanInfo.getBarCode());
        params.put("rejectReason", rescanInfo.getRescanMessage());
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("影像退扫，参数：" + params);
        // 请求接口
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image_fpy_reject", requestUrl, requestParam);
        log.info("影像退扫，响应结果：" + responseData);
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERRORDESCNO_SUCCESS.equals(errcode)) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_3", "bos-image-formplugin"), jsonObject.toJSONString()));
        }
    }

    /**
     * Withdraws an earlier rejection of the scan with the same bar code; follows the same "1" or
     * KDBizException contract as rescan.
     */
    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(REPEAL_URL, params);
        params.put("scanBillNo", cancelRescanInfo.getBarCode());
        params.put("cancelRejectReason", cancelRescanInfo.getCancelMessage());
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("取消退扫，参数：" + params);
        //请求接口
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-rejectcancel", requestUrl, requestParam);
        log.info("取消退扫，响应结果：" + responseData);
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERRORDESCNO_SUCCESS.equals(errcode)) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_3", "bos-image-formplugin"), jsonObject.toJSONString()));
        }
    }

    /**
     * Fetches a read-only viewing URL: remark, rescan and edit are all switched off. Mobile
     * callers use the H5 route and also send the app flag and the UI language.
     */
    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
        boolean isApp = viewPhotoInfo.getisApp();
        String url = isApp ? APP_IMAGE_URL : IMAGE_URL;

        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(url, params);

        params.put("scanBillNo", viewPhotoInfo.getBarCode());
        params.put("isRemark", Boolean.FALSE);
        params.put("isRescan", Boolean.FALSE);
        params.put("isEdit", Boolean.FALSE);
        if (isApp) {
            params.put("isApp", Boolean.TRUE);
            params.put("language", Lang.get().name());
        }
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");

        log.info("查看影像，参数：" + params);
        // 请求接口
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-scanurl", requestUrl, requestParam);
        log.info("查看影像，响应结果：" + responseData);
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERRORDESCNO_SUCCESS.equals(errcode)) {
            JSONObject data = jsonObject.getJSONObject("data");
            String scanHome = data.getString("url");
            // For mobile views the base URL can be swapped for a configured public address, so a
            // device can open a link that would otherwise point at the internal host.
            if (isApp) {
                //移动端查看影像
                String publicimageurl = (String) SSCImageUtils.getImageSysParams("publicimageurl");
                if (StringUtils.isNotEmpty(publicimageurl)) {
                    // imageUrl was put into params by buildRequestUrl; a base ending in "/api" has
                    // that segment dropped, and that prefix in the returned URL is replaced by the
                    // public address.
                    String replacePath = params.getString("imageUrl").replace("/api", "");
                    scanHome = scanHome.replace(replacePath, publicimageurl);
                }
                log.info("移动端查看影像url:" + scanHome);
            }
            return scanHome;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_3", "bos-image-formplugin"), jsonObject.toString()));
        }
    }

    @Override
    public String viewPhotoOnPhone() throws Exception {
        return null;
    }

    @Override
    public String viewPhotos() throws Exception {
        return null;
    }

    @Override
    public String viewPhotosOnPhone() throws Exception {
        return null;
    }

    @Override
    public String imageUpload() throws Exception {
        return null;
    }

    @Override
    public String synVoucherInfo() throws Exception {
        return null;
    }

    @Override
    public String deleteImage() throws Exception {
        return null;
    }

    /**
     * Deletes the image with the given image number and reason; returns "1" on success and
     * otherwise throws a KDBizException containing the response JSON.
     */
    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(DELETE_URL, params);
        params.put("scanBillNo", destroyInfo.getImageNo());
        params.put("deleteReason", destroyInfo.getMessage());
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("删除影像，参数：" + params);
        //请求接口
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-deleteimage", requestUrl, requestParam);
        log.info("删除影像，响应结果：" + responseData);
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERRORDESCNO_SUCCESS.equals(errcode)) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_3", "bos-image-formplugin"), jsonObject.toJSONString()));
        }
    }

    @Override
    public String submit2ImageSys() throws Exception {
        return null;
    }

    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) {
        return "1";
    }

    /**
     * Pushes one bill's details and does not throw: failures are written to the image info's bill
     * data and recorded as a PUSH error.
     */
    @Override
    public void pushImageInfo(ImageInfo imageInfo) {
        boolean pushResult = false;
        String errorMsg = null;
        try {
            //构建接口传入参数
            JSONObject requestParams = buildPushImageInfoRequestParams(imageInfo);
            //构建请求地址
            String requestUrl = buildRequestUrl(PUSH_URL, requestParams);
            // The helper returns "1" on success, the response JSON on a service error, or "-2"
            // when the call itself failed; any value other than "1" is stored as the error text.
            errorMsg = pushImageInfoToFPY(requestUrl, requestParams);
            if ("1".equals(errorMsg)) {
                pushResult = true;
            }
        } catch (Exception e) {
            log.error("发票云单据信息推送异常：" + e.getMessage(), e);
            errorMsg = e.getMessage();
        }
        if (!pushResult) {
            imageInfo.setBillData(errorMsg);
            // 统一记录异常信息
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
        }
    }

    /**
     * Pushes each bill in turn, so one failure does not stop the rest. Each result is collected
     * per ImageInfo, and all outcomes are written back together at the end.
     */
    @Override
    public void pushImageInfoBatch(Map<String, ImageInfo> billImageInfoMap) {
        Map<ImageInfo, Boolean> resultMap = new HashMap<>(16);
        // 此处对接口逐条调用处理
        for (ImageInfo imageInfo : billImageInfoMap.values()) {
            boolean pushResult = false;
            try {
                //构建接口传入参数
                JSONObject jsonObject = createPushImageInfoRequestParams(imageInfo);
                //构建请求地址
                String requestUrl = buildRequestUrl(PUSH_URL, jsonObject);
                String responseData = pushImageInfoToFPY(requestUrl, jsonObject);
                if ("1".equals(responseData)) {
                    pushResult = true;
                } else {
                    imageInfo.setBillData(responseData);
                }
            } catch (Exception e) {
                log.info(imageInfo.getImageNo() + "在批量推送单据信息给发票云过程中异常：" + e.getMessage());
                imageInfo.setBillData(e.getMessage());
            }
            resultMap.put(imageInfo, pushResult);
        }
        // 数据回写
        try (TXHandle txHandle = TX.requiresNew("pushImageInfoToFpyBatch")) {
            SSCImageUtils.recordErrorInfoBatch(resultMap, ImageOperaionEnum.PUSH);
        }
    }

    /**
     * Sends the prepared parameters to the push route and reduces the outcome to a string: "1",
     * the response JSON, or "-2" when the call throws. It never throws itself.
     */
    private String pushImageInfoToFPY(String requestUrl, JSONObject requestParams) {
        try {
            // Serialized before the removals below, so the body still contains the token and phone
            // number while the log line shows neither.
            String requestParam = requestParams.toJSONString();
            // 日志中不输出token和手机号
            requestParams.remove("fpy_access_token");
            requestParams.remove("fapplyUserPhone");
            log.info("pushImageInfo，requestParam ：" + requestParams);

            // 请求接口
            String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-erpbillpush", requestUrl, requestParam);
            log.info("pushImageInfo响应结果：" + responseData);
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);

            String errcode = responseJsonObject.getString("errcode");
            if (ERRORDESCNO_SUCCESS.equals(errcode)) {
                return "1";
            } else {
                return responseJsonObject.toJSONString();
            }
        } catch (Exception e) {
            log.error("发票云单据信息接口调用失败：" + e.getMessage(), e);
            return ("-2");
        }
    }

    /**
     * Builds the push body for a single bill. Empty organization, creator and bill-type names are
     * looked up in stored data before sending, and any value set on the bill form is used as it
     * is.
     */
    private JSONObject buildPushImageInfoRequestParams(ImageInfo imageInfo) {
        JSONObject param = new JSONObject();
        param.put("fscanBillNo", imageInfo.getImageNo());
        param.put("fbillId", imageInfo.getBillId());
        param.put("fapplyOrganizationCode", imageInfo.getOrgId());
        param.put("fbillTypeCode", imageInfo.getBilltype());
        param.put("fapplyErpUserName", imageInfo.getCreator());
        param.put("fapplyOrganizationName", imageInfo.getOrgName());
        param.put("fapplyUserName", imageInfo.getCreatorName());
        param.put("fapplyUserPhone", imageInfo.getCreatorPhone());
        param.put("fbillTypeDes", imageInfo.getBilltypeName());
        param.put("ferpDataId", RequestContext.get().getAccountId());
        param.put("fsource", 4);
        // An upload flag of -1 means it was not set and is sent as 0; any other value, such as 2,
        // is sent unchanged.
        int uploadFlag = imageInfo.getUploadFlag();
        // 如果为默认值，传后端默认值0
        param.put("fuploadFlag", uploadFlag == -1 ? 0 : uploadFlag);

        // The electric-document flag is sent only when set; -1 leaves the key out of the body.
        int electricAutoCommit = imageInfo.getElectricAutoCommit();
        if (electricAutoCommit != -1) {
            param.put("fadditionalElectricDocs", electricAutoCommit);
        }

        // 支持单据表单不配置，但需要有值传云端，在此做个兜底，单据表单配置，优先于此处兜底
        if (StringUtils.isEmpty(imageInfo.getOrgName())) {
            // Defaults to an empty string when the organization record is missing or has no name.
            String orgName = "";
            // 根据组织ID查询组织名称
            DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(imageInfo.getOrgId(), "bos_org", "number,name");
            if (orgDynObj != null) {
                orgName = StringUtils.isEmpty(orgDynObj.getString("name")) ? "" : orgDynObj.getString("name");
            }
            param.put("fapplyOrganizationName", orgName);
        }

        if (StringUtils.isEmpty(imageInfo.getCreatorName())) {
            String userName = "";
            String userPhone = "";
            // 根据用户ID查询用户名
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(imageInfo.getCreator(), "bos_user", "username,name,phone");
            // When the creator name is empty, both name and phone are taken from the user record
            // and overwrite the values put earlier, phone included.
            if (userObj != null) {
                userName = userObj.getString("name");
                userPhone = userObj.getString("phone");
            }
            param.put("fapplyUserName", userName);
            param.put("fapplyUserPhone", userPhone);
        }

        if (StringUtils.isEmpty(imageInfo.getBilltypeName())) {
            String billTypeName = "";
            //根据单据编号查询单据名称
            QFilter filter = new QFilter("number", "=", imageInfo.getBilltype());
            // Finds the bill type's display name by matching its number in the form metadata.
            DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[]{filter});
            if (billTypeObj != null) {
                billTypeName = StringUtils.isEmpty(billTypeObj.getString("name")) ? "" : billTypeObj.getString("name");
            }
            param.put("fbillTypeDes", billTypeName);
        }

        return param;
    }

    /**
     * Asks the service to approve the image. Returns the same ImageInfo on success and null on any
     * failure, because the KDBizException thrown for a bad errcode is caught and only logged here.
     */
    @Override
    public ImageInfo auditImage(ImageInfo imageInfo) {
        try {
            JSONObject params = new JSONObject();
            String requestUrl = buildRequestUrl(REVIEW_URL, params);

            params.put("scanBillNo", imageInfo.getImageNo());
            String requestParam = params.toJSONString();
            params.remove("fpy_access_token");
            log.info("auditImage，参数：" + params);

            //请求接口
            String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-review", requestUrl, requestParam);
            log.info("auditImage，响应结果：" + responseData);

            JSONObject jsonObject = JSONObject.parseObject(responseData);
            String errcode = jsonObject.getString("errcode");
            if (ERRORDESCNO_SUCCESS.equals(errcode)) {
                log.info("影像审核通过" + imageInfo.getImageNo());
                return imageInfo;
            } else {
                throw new KDBizException(jsonObject.toJSONString());
            }
        } catch (Exception e) {
            log.error("影像审核报错：" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Reports that a bill's images may be archived, with retries. Returns the ImageInfo on
     * success; otherwise records an ARCHIVE error with the last result as its text and returns
     * null.
     */
    @Override
    public ImageInfo enableArchive(ImageInfo imageInfo) {
        try {
            JSONObject params = new JSONObject();
            String requestUrl = buildRequestUrl(ENABLE_ARCHIVE_URL, params);
            // The URL and params are built once, so the retries below reuse the same token and
            // request body.
            String respResult = pushImageEnableArchive(imageInfo, requestUrl, params);
            if (StringUtil.equals("1", respResult)) {
                return imageInfo;
            }

            // 推送失败，则尝试重试推送
            String tryAgainPushResult = tryAgainPushEnableArchive(imageInfo, requestUrl, params);
            // Reached only after the first try failed; a success on any retry still counts as a
            // full success.
            if (StringUtil.equals("1", tryAgainPushResult)) {
                return imageInfo;
            } else {
                log.error("影像是否可以归档推送失败：" + tryAgainPushResult);
                imageInfo.setBillData(tryAgainPushResult);
                // 统一记录异常信息
                SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
            }
        } catch (Exception e) {
            log.error("影像是否可以归档接口调用失败：" + e.getMessage(), e);
            imageInfo.setBillData(e.getMessage());
            // 统一记录异常信息
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
        }
        return null;
    }

    /**
     * Makes up to three more attempts after a failed first call, waiting 1000 ms times the attempt
     * number before each one. Returns "1" on the first success, otherwise the last attempt's
     * result: the response JSON, or "-2".
     */
    private String tryAgainPushEnableArchive(ImageInfo imageInfo, String requestUrl, JSONObject params) throws InterruptedException {
        AtomicInteger retryCounter = new AtomicInteger(0);
        String respResult = "-2";
        while (true) {
            // The counter starts at 0 and is checked before each attempt, so attempts 1, 2 and 3
            // run and the loop stops when it reaches 3.
            if (retryCounter.intValue() >= DEFAULT_MAX_RETRY) {
                break;
            }

            int attempt = retryCounter.incrementAndGet();
            // Sleeping blocks the calling thread, so a run in which all retries fail waits about 6
            // seconds in total; an interrupt propagates as InterruptedException and is caught in
            // enableArchive.
            Thread.sleep(DEFAULT_BASE_DELAY * attempt);

            log.info("发票云单据是否可以归档推送失败，开始第" + attempt + "次重试");
            respResult = pushImageEnableArchive(imageInfo, requestUrl, params);
            if (StringUtil.equals("1", respResult)) {
                return "1";
            }
        }
        return respResult;
    }

    /**
     * Sends the archive notice for one image number and returns "1", the response JSON, or "-2"
     * when the call throws. It is called again on the same params for each retry.
     */
    private String pushImageEnableArchive(ImageInfo imageInfo, String requestUrl, JSONObject params) {
        try {
            // Re-putting the same image number on each retry leaves the body unchanged.
            params.put("fscanBillNo", imageInfo.getImageNo());

            // 日志中不输出token
            JSONObject logParams = (JSONObject) params.clone();
            // A cloned map is used for logging because the token must stay in params for later
            // retries.
            logParams.remove("fpy_access_token");
            log.info("imageEnableArchive，参数：" + logParams);

            // 请求接口
            String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-imagepost", requestUrl, params.toJSONString());
            log.info("imageEnableArchive，响应结果：" + responseData);
            JSONObject jsonObject = JSONObject.parseObject(responseData);

            String errcode = jsonObject.getString("errcode");
            if (ERRORDESCNO_SUCCESS.equals(errcode)) {
                return "1";
            }
            return jsonObject.toJSONString();
        } catch (Exception e) {
            log.error("发票云单据是否可以归档接口调用失败：" + e.getMessage(), e);
            return ("-2");
        }
    }

    /**
     * 组装请求url
     *
     * @param route: url
     */
    private String buildRequestUrl(String route, Map<String, Object> map) throws Exception {
        // Throws a KDBizException when no image system is enabled, before any token is requested.
        ImageSysInfo imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        if (imageSysInfo == null) {
            throw new KDBizException(ResManager.loadKDString("没有启用的影像系统！", "SSCImageUtils_1", "bos-image-formplugin"));
        }
        // 请求地址
        String url = imageSysInfo.getImageUrl();
        // 获取发票云ACCESS_TOKEN
        String token = SSCImageUtils.getFpyAccessToken(imageSysInfo);
        // 拼接请求URL
        String requestUrl = url + route + token;

        // Mutates the caller's map: both entries end up in the serialized request body, and
        // viewPhoto later reads imageUrl back from it.
        map.put("imageUrl", url);
        map.put("fpy_access_token", token);

        return requestUrl;
    }

    private String getPushRequestUrl(String token, ImageSysInfo imageSysInfo) {
        String url = imageSysInfo.getImageUrl();
        log.info("批量推送影像请求requestUrl:" + url + PUSH_URL);
        return url + PUSH_URL + token;
    }

    /**
     * Builds the push body from the ImageInfo fields alone, with no lookups and no handling of -1
     * flags; used only by the batch push.
     */
    private JSONObject createPushImageInfoRequestParams(ImageInfo imageInfo) {
        JSONObject param = new JSONObject();
        param.put("fscanBillNo", imageInfo.getImageNo());
        param.put("fbillId", imageInfo.getBillId());
        param.put("fapplyUserName", imageInfo.getCreatorName());
        param.put("fapplyUserPhone", imageInfo.getCreatorPhone());
        param.put("fapplyErpUserName", imageInfo.getCreator());
        param.put("fapplyOrganizationCode", imageInfo.getOrgId());
        param.put("fapplyOrganizationName", imageInfo.getOrgName());
        param.put("fbillTypeCode", imageInfo.getBilltype());
        param.put("fbillTypeDes", imageInfo.getBilltypeName());
        param.put("fuploadFlag", 0);
        param.put("ferpDataId", RequestContext.get().getAccountId());
        param.put("fsource", 4);
        return param;
    }

}
