/*
 * Calls a remote image system over HTTPS POST for the image-platform notice operations. Each
 * supported call builds a JSON body with a "safety" block (timestamp, barcode, user account,
 * client code and a hashed ticket) and a "params" block for that operation. It appends a fixed
 * path to the enabled image system's base URL, posts the body and reads the boolean "status" of
 * the reply. A false status becomes a KDBizException carrying the reply's errorCode and
 * errorMessage, while calls that return a URL hand back the reply's "data" string. User ids become
 * login names through get2NameById, and unsupported operations throw, return null or return "1"
 * without any request.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONObject;
import com.siit.image.wscommon.tools.Encryptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 国信合成影像系统
 *
 */
public class NoticeImageSysHelper_NGXHC extends NoticeImageSysHelper {
    private static final String BOS_MSERVICE_FORM= "bos-mservice-form";
    /**
     * Each path is appended to the base URL from
     * SSCImageUtils.getEnableImageSysInfo().getImageUrl(), so the base URL is expected to carry no
     * trailing path of its own.
     */
    private static final String STARTFLOW_URL = "/siitservice/startFlow/addFlow";
    private static final String IMAGE_URL = "/siitservice/createImagePathApi/createImagePath";
    private static final String SCAN_URL = "/siitservice/login/createLoginPoint";
    private static final String REJECT_URL = "/siitservice/reScanApi/rescan";
    private static final String DELETE_URL = "/siitservice/todeleteApi/deleteBill";
    /**
     * Sent as "clientcode" in every safety block and also concatenated into the ticket string, so
     * a change here must match the remote side's configuration.
     */
    private static final String CLIENTCODE = "JDCQY";
    /**
     * Only enters the ticket string in buildSafety and is never sent as a field of its own.
     */
    private static final String ISV = "KINGDEE";
    private static final String DATASOURCE = "cosmic";
    private static final String FORMTYPE ="BILLCODE";
    public final String symbol = "NGXHC";

    private static final Log log = LogFactory.getLog(NoticeImageSysHelper_NGXHC.class);

    /**
     * Resolves the login name of startWorkFlow's user id, signs it with the barcode in the safety
     * block, adds the workflow params and posts to STARTFLOW_URL. get2NameById runs again inside
     * buildStartWorkFlowParams, so the user is queried twice per call.
     */
    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
        try {
            //补第一个参数safety
            String username = get2NameById(startWorkFlow.getUserId()).get("username");
            JSONObject jsonObject = buildSafety(startWorkFlow.getBarCode(), username);
            //补第二个参数params
            JSONObject startWorkFlowParams = buildStartWorkFlowParams(jsonObject, startWorkFlow);

            //获取url
            ImageSysInfo imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            String url = imageSysInfo.getImageUrl();
            //补齐完整url
            String requestUrl = url + STARTFLOW_URL;
            //解析为json
            String startFlowJsonString = startWorkFlowParams.toJSONString();
            log.info("requestUrl:" + requestUrl + ",startFlowJsonString" + startFlowJsonString);
            //发送请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, startFlowJsonString);
            log.info("responseData:" + responseData);
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            // fastjson's getBooleanValue yields false when "status" is absent, so a reply without
            // the key is treated as a failure.
            boolean status = responseJsonObject.getBooleanValue("status");
            if(!status){
                //状态值不为true，调用失败
                throw new KDBizException(String.format(ResManager.loadKDString("国信合成触发单据扫描流程接口失败，errorCode：%1$s，errorMessage：%2$s", "NoticeImageSysHelper_NGXHC_0", "bos-image-formplugin", new Object[0]),
                        responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
        } catch (Exception e) {
            throw e;
        }
        // "1" is the success marker this helper returns for calls whose reply carries no data, as
        // in destroyImage and deleteImage.
        return "1";
    }

    /**
     * Adds "params" to the safety wrapper it is given and returns that same object. operatorname
     * comes from the request object, while operatoruser comes from a fresh bos_user lookup of the
     * user id. busstype and busscode both carry the bill type.
     */
    private JSONObject buildStartWorkFlowParams(JSONObject jsonObject, NoticeImageSysStartWorkFlow startWorkFlow) {
        JSONObject param = new JSONObject();
        String orgId = startWorkFlow.getOrgId();
        DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "number");
        // An unknown org id gives an empty companycode rather than an exception.
        String number = (orgDynObj == null) ? "" : orgDynObj.getString("number");
        //FormType	是	String 	表单单据类型	BILLCODE:单据、表单反馈表：AUDITCODE	和申请方无关，固定传BILLCODE
        param.put("formtype", FORMTYPE);
        //DataSource	是	String  	数据来源	cosmic
        param.put("datasource", DATASOURCE);
        //BarCode	是	String 	条形码	MEAP系统生成的正式单据条形码
        param.put("barcode", startWorkFlow.getBarCode());
        //BillCode	是	String 	单据编号
        param.put("billcode", startWorkFlow.getBillNumber());
        //BussType	否	String 	业务类型代码
        param.put("busstype", startWorkFlow.getBilltype());
        //BussCode	否	String 	业务类型编号
        param.put("busscode", startWorkFlow.getBilltype());
        //OperatorName	是	String 	操作人姓名
        param.put("operatorname", startWorkFlow.getUsername());
        //OperatorUser	是	String 	操作人账号
        param.put("operatoruser", get2NameById(startWorkFlow.getUserId()).get("username"));
        //CompanyCode	否	String 	公司编码
        param.put("companycode", number);
        //SubBillTime	否	String 	提交日期	格式：yyyy-MM-dd HH:mm:ss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // This timestamp uses a dashed format and a separate new Date(), unlike the compact time
        // in the safety block, so the two values can differ by a second or more.
        param.put("subbilltime", sdf.format(new Date()));
        //补齐第二个参数
        jsonObject.put("params", param);
        return jsonObject;
    }

    /**
     * 影像扫描主页面引入
     *
     * @return 引入的地址
     */
    @Override
    public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception {
        // Builds the safety block for the user of the current request context, not for a user
        // taken from scanHomeInfo. The barcode is empty, so the ticket string reduces to time,
        // client code, username and ISV.
        try {
            //补第一个参数safety
            String userId = RequestContext.get().getUserId();
            String username = get2NameById(userId).get("username");
            JSONObject jsonObject = buildSafety("", username);
            //补第二个参数params
            JSONObject scanPageParams = buildScanPageParams(jsonObject, userId);

            //获取url
            String url = SSCImageUtils.getEnableImageSysInfo().getImageUrl();
            //补齐完整url
            String requestUrl = url + SCAN_URL;
            //解析为json
            String scanPageParamsJsonString = scanPageParams.toJSONString();
            log.info("requestUrl:" + requestUrl + ",scanPageParamsJsonString" + scanPageParamsJsonString);
            //发送请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, scanPageParamsJsonString);
            log.info("responseData:" + responseData);
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            boolean status = responseJsonObject.getBooleanValue("status");
            // On success the reply's "data" string is returned as the scan page address; it may be
            // null if the reply has no such key.
            if (status) {
                //状态值为true，得到url
                return responseJsonObject.getString("data");
            } else {
                //非true，抛异常
                throw new KDBizException(String.format(ResManager.loadKDString("获得影像扫描地址失败，errorCode：%1$s，errorMessage：%2$s", "NoticeImageSysHelper_NGXHC_1", "bos-image-formplugin", new Object[0]),
                        responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Loads phone and username for the user id. A null phone is sent as an empty string, and
     * useraccount comes from this load rather than from get2NameById.
     */
    private JSONObject buildScanPageParams(JSONObject jsonObject, String userId) {
        JSONObject param = new JSONObject();
        //Phone	是	String 	手机号	非手机扫描可以不填
        DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "phone,username");
        String phone = userObject.getString("phone");
        param.put("phone", (phone == null) ? "" : phone);
        //UseAccount	是	String 	登陆账号
        param.put("useraccount", userObject.getString("username"));
        //补齐第二个参数
        jsonObject.put("params", param);
        return jsonObject;
    }

    /**
     * 影像退回重扫提示
     *
     * @param rescanInfo 重扫参数
     * @return 是否重扫成功
     */
    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
        // Concatenating with "" turns whatever getRescanPerson returns into the string that
        // get2NameById parses as a long id. The safety block is signed for the rescan person,
        // while the params' operatoruser is the current request user, and the two may differ.
        try {
            //补第一个参数safety
            String username = get2NameById(rescanInfo.getRescanPerson()+"").get("username");
            JSONObject jsonObject = buildSafety(rescanInfo.getBarCode(),username);
            //补第二个参数 params
            JSONObject rescanParams = buildRescanParams(jsonObject, rescanInfo);

            //获取url
            String url = SSCImageUtils.getEnableImageSysInfo().getImageUrl();
            //补齐完整url
            String requestUrl = url + REJECT_URL;
            //解析为json
            String rescanParamsJsonString = rescanParams.toJSONString();
            log.info("requestUrl:" + requestUrl + ",rescanParamsJsonString" + rescanParamsJsonString);
            //发送请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, rescanParamsJsonString);
            log.info("responseData:" + responseData);
            //得到返回的json数据
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            //取返回值中的status状态
            boolean status = responseJsonObject.getBooleanValue("status");
            if(!status){
                //状态值不为true，调用失败
                throw new KDBizException(String.format(ResManager.loadKDString("国信退回重扫影像失败：errorCode：%1$s，errorMessage：%2$s", "NoticeImageSysHelper_NGXHC_2", "bos-image-formplugin", new Object[0]),
                        responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
        } catch (Exception e) {
            throw e;
        }
        return "1";
    }

    /**
     * The rescan message is sent as both "reason" and "remark". The operator fields come from the
     * request context, not from rescanInfo.
     */
    private JSONObject buildRescanParams(JSONObject jsonObject, NoticeImageSys2RescanInfo rescanInfo) {
        JSONObject param = new JSONObject();
        //BarCode	是	String 	条形码	MEAP系统生成的正式单据条形码
        param.put("barcode", rescanInfo.getBarCode());
        //OperatorUser	是	String 	操作人账号
        param.put("operatoruser", get2NameById(RequestContext.get().getUserId()).get("username"));
        //OperatorName	是	String 	操作人姓名
        param.put("operatorname", RequestContext.get().getUserName());
        //Reason	是	String 	退回原因
        param.put("reason", rescanInfo.getRescanMessage());
        //Remark	否  String   备注
        param.put("remark", rescanInfo.getRescanMessage());
        //补齐第二个参数
        jsonObject.put("params", param);
        return jsonObject;
    }

    /**
     * 国信合成没有该接口，抛异常
     *
     * @param cancelRescanInfo
     */
    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
        //国信合成没有该接口，抛异常
        throw new KDBizException(ResManager.loadKDString("国信合成影像系统不支持取消影像退回重扫！", "NoticeImageSysHelper_GXHC_4", "bos-image-formplugin", new Object[0]));
    }

    /**
     * 界面引入查看影像地址
     *
     * @param viewPhotoInfo
     * @return url
     */
    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
        // Signs the safety block and fills the params' useraccount with the login name of the same
        // viewPersonId, then returns the reply's "data" string as the viewing address.
        try {
            //补第一个参数safety
            String username = get2NameById(viewPhotoInfo.getViewPersonId()).get("username");
            JSONObject jsonObject = buildSafety(viewPhotoInfo.getBarCode(),username);
            //补第二个参数 params
            JSONObject viewPhotoParams = buildViewPhotoParams(jsonObject, viewPhotoInfo);

            //获取url
            String url = SSCImageUtils.getEnableImageSysInfo().getImageUrl();
            //补齐完整url
            String requestUrl = url + IMAGE_URL;
            //解析为json
            String viewPhotoParamsJsonString = viewPhotoParams.toJSONString();
            log.info("requestUrl:" + requestUrl + ",rescanParamsJsonString" + viewPhotoParamsJsonString);
            //发送请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, viewPhotoParamsJsonString);
            log.info("responseData:" + responseData);
            //得到返回的json数据
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            //取返回值中的status状态
            boolean status = responseJsonObject.getBooleanValue("status");
            if (status) {
                //状态为true返回data
                return responseJsonObject.getString("data");
            } else {
                //状态不为true，抛异常
                throw new KDBizException(String.format(ResManager.loadKDString("获得影像调阅地址失败，errorCode：%1$s，errorMessage：%2$s", "NoticeImageSysHelper_NGXHC_3", "bos-image-formplugin", new Object[0]),
                        responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Runs a second bos_user lookup for viewPersonId instead of reusing the name resolved in
     * viewPhoto, so both calls must see the same user record.
     */
    private JSONObject buildViewPhotoParams(JSONObject jsonObject, NoticeImageSysViewInfo viewPhotoInfo) {
        JSONObject param = new JSONObject();
        //BarCode	是	String 	条形码	MEAP系统生成的正式单据条形码
        param.put("barcode", viewPhotoInfo.getBarCode());
        //UserAccount	是	String 	用户工号
        param.put("useraccount", get2NameById(viewPhotoInfo.getViewPersonId()).get("username"));
        //补齐第二个参数
        jsonObject.put("params", param);
        return jsonObject;
    }

    /**
     * 国信合成没有该接口，返回null
     *
     * @return url
     */
    @Override
    public String viewPhotoOnPhone() throws Exception {
        //国信合成没有该接口，返回null
        return null;
    }

    /**
     * 国信合成没有该接口，返回null
     *
     * @return url
     */
    @Override
    public String viewPhotos() throws Exception {
        //国信合成没有该接口，返回null
        return null;
    }

    /**
     * 国信合成没有该接口，返回null
     *
     * @return url
     */
    @Override
    public String viewPhotosOnPhone() throws Exception {
        //国信合成没有该接口，返回null
        return null;
    }

    /**
     * 国信合成没有该接口，返回null
     */
    @Override
    public String imageUpload() throws Exception {
        //国信合成没有该接口，返回null
        return null;
    }

    /**
     * 国信合成没有该接口，返回null
     */
    @Override
    public String synVoucherInfo() throws Exception {
        //国信合成没有该接口，返回null
        return null;
    }



    /**
     * 国信合成没有实现该接口，返回默认
     */
    @Override
    public String deleteImage() throws Exception {
        // Returns the success marker without contacting the remote system, so callers cannot tell
        // this from a real deletion.
        return "1";
    }


    /**
     * getUseraccount is passed to get2NameById as a user id, so it must hold a numeric id string
     * and not a login name. getImageNo serves as the barcode in both the safety block and the
     * params. The method returns "1" on a true status and otherwise throws.
     */
    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
        try {
            String username = get2NameById(destroyInfo.getUseraccount()).get("username");
            //safety
            JSONObject jsonObject = buildSafety(destroyInfo.getImageNo(),username);
            //params
            JSONObject destroyParams = buildDestroyParams(jsonObject, destroyInfo);

            //获取url
            String url = SSCImageUtils.getEnableImageSysInfo().getImageUrl();
            //补齐完整url
            String requestUrl = url + DELETE_URL;
            //解析为json
            String destroyParamsJsonString = destroyParams.toJSONString();
            log.info("requestUrl:" + requestUrl + ",rescanParamsJsonString" + destroyParamsJsonString);
            //发送请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, destroyParamsJsonString);
            log.info("responseData:" + responseData);
            //得到返回的json数据
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            //取返回值中的status状态
            boolean status = responseJsonObject.getBooleanValue("status");
            if(status){
                return "1";
            }else{
                throw new KDBizException(String.format(ResManager.loadKDString("国信删除影像失败，errorCode：%1$s，errorMessage：%2$s", "NoticeImageSysHelper_NGXHC_4", "bos-image-formplugin", new Object[0]),
                        responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * operatoruser comes from the current request user, while the safety block was signed with the
     * name from destroyInfo, so the two accounts can differ. The message is sent as the reason.
     */
    private JSONObject buildDestroyParams(JSONObject jsonObject, NoticeImageSysDestroyInfo destroyInfo) {
        JSONObject param = new JSONObject();
        //BarCode	是	String 	条形码	MEAP系统生成的正式单据条形码
        param.put("barcode", destroyInfo.getImageNo());
        //OperatorUser	是	String 	操作人账号
        param.put("operatoruser", get2NameById(RequestContext.get().getUserId()).get("username"));
        //Reason	是	String 	退回原因
        param.put("reason", destroyInfo.getMessage());
        //DeleteType  是  String  删除方式 1：临时删除  2：永久删除
        param.put("deletetype", "2");
        //补齐第二个参数
        jsonObject.put("params", param);
        return jsonObject;
    }

    /**
     * 国信合成没有实现该接口，返回null
     */
    @Override
    public String submit2ImageSys() throws Exception {
        // Returns null like the other unsupported operations, so callers must handle a null
        // result.
        return null;
    }


    /**
     * Returns a wrapper holding only "safety", and each caller adds "params" before posting. The
     * ticket is the hash of time, CLIENTCODE, imageNumber, username and ISV joined in that order.
     * The remote side presumably rebuilds this string from the sent fields, so the order and the
     * single time value must stay in step. Java string concatenation writes a null username as
     * "null" in the ticket, while the "useraccount" field itself holds null.
     */
    private JSONObject buildSafety(String imageNumber,String username) {
        //时间yyyyMMddHHmmss
        JSONObject param = new JSONObject();
        // A new formatter per call means no formatter state is shared between concurrent requests.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date cur = new Date();
        String time = sdf.format(cur);

        //safety数据
        JSONObject safety = new JSONObject();
        safety.put("time", time);
        //BarCode	条形码 MES系统生成的正式单据条形码
        safety.put("barcode", imageNumber);
        //useraccount	用户 登陆号
        safety.put("useraccount", username);
        //clientcode	集团代码 分配
        safety.put("clientcode", CLIENTCODE);

        //ticket	MD5加密	清智通用加密规则
        String ticket = time + CLIENTCODE + imageNumber + username + ISV;
        // The same time string goes into both the "time" field and the ticket, which keeps the two
        // consistent within one request.
        safety.put("ticket", Encryptions.getMD5str(ticket));
        param.put("safety", safety);
        return param;
    }

    /**
     * Long.parseLong throws NumberFormatException for a null or non-numeric id before any query
     * runs. When no bos_user row matches, the map stays empty and get("username") returns null for
     * the caller.
     */
    private Map<String, String> get2NameById(String id) {
        QFilter filter = new QFilter("id", "=", Long.parseLong(id));
        String fields = "username,name";
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", fields, new QFilter[]{filter});
        Map<String, String> map = new HashMap<String, String>(2);
        if (user != null) {
            map.put("username", user.getString("username"));
            map.put("name", user.getString("name"));
        }
        return map;
    }
}
