/*
 * Records failed image operations as error-info entities, sends JSON requests to the image system,
 * resolves the enabled image-system configuration, and matches image-numbering strategies per
 * organization. Requests go through sendFpyPostHttpsRequest or requestIscApi, which call a named
 * integration API when one is given and fall back to a direct HTTP POST via
 * sendHttpsRequestByPost. When a response reports an invalid token, sendFpyPostHttpsRequest evicts
 * the cached token, fetches a new one through getFpyAccessToken(getEnableImageSysInfo()), and
 * retries once. State is shared only through BosImageDistributeSessionCache: the image-system
 * JSON, an enabled/disabled flag, and one access token per user.
 */
package kd.bos.imageplatform.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Stateless holder of static helpers; all cached state lives in BosImageDistributeSessionCache
 * under the key constants below.
 */
public class SSCImageUtils {

    private static final Log logger = LogFactory.getLog(SSCImageUtils.class);

    /**
     * Connection and read timeouts handed to InvoiceUtil.createHttpClient for every direct POST.
     */
    private static final int CONNECTIONTIMEOUT = 5000;
    private static final int READTIMEOUT = 30000;
    /**
     * Response errcode that marks a successful token request in getFpyAccessTokenByRequest.
     */
    private static final String ERRORDESCNO_SUCCESS = "0000";
    /**
     * Response errcode that makes sendFpyPostHttpsRequest drop the cached token and retry once.
     */
    private static final String ERRORDESCNO_TOKEN_INVAILD = "1300";

    private static final String ISC_ERRORDESCNO_SUCCESS = "0";

    /**
     * Appended to ImageSysInfo.getImageUrl() to form the token login address.
     */
    private static final String TOKEN_URL = "/archivebase/scan/login/token";

    /**
     * Combined with the current user id, so each user has a separate cached token.
     */
    private static final String FPY_TOKEN_KEY = "imageFPYToken_";
    /**
     * Application id used to build the AppParam in getImageSysParams.
     */
    private static final String SYS_APP_ID = "18XSXYEL8//U";

    /**
     * Cache key holding the enabled image system as an ImageSysInfo JSON string.
     */
    public static final String IMGSYS_CACHE_KEY = "enableImgSys";
    /**
     * Cache key holding "true" or "false", so a known absence of an enabled system can throw
     * without querying the database.
     */
    public static final String HAS_ENABLE_SYS = "hasEnableImgSys";

    /**
     * Saves inside TX.requiresNew, so the error record runs in its own transaction rather than
     * sharing the caller's.
     */
    public static void recordErrorInfo(ImageInfo imageInfo, ImageOperaionEnum imageOperaionEnum){

        DynamicObject recordObject = buildImageErrorDynamicObject(imageInfo);
        recordObject.set("operation",imageOperaionEnum.getValue());
        try (TXHandle h = TX.requiresNew("recordErrorInfo")) {

            SaveServiceHelper.save(new DynamicObject[] {recordObject});
        }
    }

    /**
     * @param imageInfo 失败的影像信息
     * @return 失败信息动态对象
     */
    private static DynamicObject buildImageErrorDynamicObject(ImageInfo imageInfo) {
        // Builds an unsaved bas_imageerrorinfo record from the image info, stamped with the
        // current user and time; callers set the operation field afterwards.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bas_imageerrorinfo");
        DynamicObject recordobject = new DynamicObject(dt);
        recordobject.set("imagenumber",imageInfo.getImageNo());
        recordobject.set("creator", RequestContext.get().getUserId());
        recordobject.set("createtime",new Date());

        String data = imageInfo.getBillData();
        // Bill data of 1000 characters or more is cut to its first 998; e.g. 1500 characters are
        // stored as 998, while 999 characters stay as they are.
        if(StringUtils.isNotEmpty(data)&&data.length()>=1000){
            data= data.substring(0, 998);
        }
        // Null or empty bill data is stored as an empty string rather than null.
        if(StringUtils.isEmpty(data)){
            recordobject.set("errorinfo","");
        }else {
            recordobject.set("errorinfo",data);
        }
        recordobject.set("billid",imageInfo.getBillId());
        recordobject.set("imageid",imageInfo.getImageId());
        // New records start with zero retries and retryresult set to the character '0'.
        recordobject.set("retrycount",0);
        recordobject.set("retryresult",'0');
        return recordobject;
    }


    /**
     * 批量记录错误信息
     * @param actionResult 调用结果
     * @param imageOperaionEnum 影像操作类型
     */
    public static void recordErrorInfoBatch(Map<ImageInfo,Boolean> actionResult,ImageOperaionEnum imageOperaionEnum){
        // Only entries whose value is false produce a record; a null value throws
        // NullPointerException when unboxed into the boolean.
        List<DynamicObject> recordObjectList = new ArrayList<>(actionResult.size());
        for (Map.Entry<ImageInfo, Boolean> entry : actionResult.entrySet()) {
            boolean success = entry.getValue();
            if(!success){
                DynamicObject recordObject = buildImageErrorDynamicObject(entry.getKey());
                recordObject.set("operation",imageOperaionEnum.getValue());
                recordObjectList.add(recordObject);
            }
        }
        // Saved in the caller's transaction context, unlike recordErrorInfo; an array with no
        // failures is still passed to save, as an empty array.
        SaveServiceHelper.save(recordObjectList.toArray(new DynamicObject[0]));
    }


    /**
     * 发送 HTTP POST请求
     */
    public static final String sendHttpsRequestByPost(final String url, final String json) throws Exception{
        // Returns the response body decoded as UTF-8, or null when the response has no entity;
        // errors are logged and rethrown unchanged.
        String responseContent = null;
        //响应对象
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {
            httpClient = kd.bos.invoice.util.InvoiceUtil.createHttpClient(CONNECTIONTIMEOUT, READTIMEOUT);
            // 创建Post请求
            HttpPost httpPost = new HttpPost(url);
            // 设置ContentType(注:如果只是传普通参数的话,ContentType不一定非要用application/json)
            StringEntity se = new StringEntity(json,ContentType.APPLICATION_JSON);
            // 设置请求体
            httpPost.setEntity(se);

            // 由客户端执行(发送)Post请求
            response = httpClient.execute(httpPost);
            // 从响应对象中获取响应内容
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                responseContent = EntityUtils.toString(entity, "UTF-8");
                logger.info("response:" + responseContent);
            }
        } catch (Exception e) {
            logger.error("发送HTTP POST出错："+e.getMessage(),e);
            throw e;
        } finally {
            // The response is closed even after an error; a failure while closing is only logged
            // and never replaces the returned value or the thrown exception.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.error("关闭连接报错"+e.getMessage(),e);
                }
            }
        }
        return responseContent;
    }

    /**
     * Sends through requestIscApi and inspects the JSON errcode; only code 1300 triggers one
     * retry, and the retry's result is returned whatever its errcode.
     */
    public static final String sendFpyPostHttpsRequest(final String apiNumber, String url, String json) throws Exception{
        String result = requestIscApi(apiNumber, url, json);

        JSONObject jsonObject = JSONObject.parseObject(result);
        String errcode = jsonObject.getString("errcode");
        if(ERRORDESCNO_TOKEN_INVAILD.equals(errcode)){
            removeFPYAccessToken();
            String fpyAccessToken = getFpyAccessToken(getEnableImageSysInfo());
            // Everything after the last '=' is replaced by the new token, e.g.
            // "...?fpy_access_token=old" becomes "...?fpy_access_token=" plus the fresh value, so
            // the token must be the URL's final parameter.
            url = url.substring(0,url.lastIndexOf("=")+1)+fpyAccessToken;
            logger.info("第一次请求token失效，重新获取token后再次请求，requestUrl = "+url);
            return requestIscApi(apiNumber, url, json);
        }
        return result;
    }

    /**
     * 通过isc api请求
     * @param apiNumber api编码
     * @param url 请求URL
     * @param json 调用参数
     * @return 结果
     * @exception Exception
     */
    public static String requestIscApi(final String apiNumber, String url, String json) throws Exception{
        // Parsed into a map so transport-only keys can be stripped before any direct POST; the
        // integration route receives the map with them.
        Map<String, Object> params = JSONObject.parseObject(json);
        // 为空则按照原路径请求
        if(StringUtils.isBlank(apiNumber)){
            // With no API number, imageUrl and fpy_access_token are removed and the body is posted
            // straight to url.
            params.remove("imageUrl");
            params.remove("fpy_access_token");
            json = JSONObject.toJSONString(params);
            return sendHttpsRequestByPost(url, json);
        }

        // 判断集成管理是否有对应的API


        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter[] {
                new QFilter("number", "=", apiNumber)
        });
        // 没有则导入
        if(null==object){
            try (InputStream in = SSCImageUtils.class.getClassLoader().getResource("resources/bos-image-invokeinvoice.dts").openStream()) {
                String jsonStr = NetUtil.readText(in);
                Object result = null;
                // The import runs in its own transaction, and a failure marks it for rollback
                // instead of propagating, so the call below is still attempted.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern",
                                new Object[] {jsonStr, true});
                    } catch (Exception e) {
                        logger.error("导入影像接口自定义API异常："+e);
                        // 设置回滚标识
                        h.markRollback();
                    }
                }
                if (null == result) {
                    logger.info(String.format(ResManager.loadKDString("影像请求接口自定义API，编码:%1$s,导入成功",
                            "SSCImageUtils_4", "bos-image-formplugin", new Object[0]),apiNumber));
                }
            }catch (IOException e) {
                logger.warn("集成管理API调用失败，直接调用原生请求",e);
                return  sendHttpsRequestByPost(url, json);
            }
        }

        Object result = null;
        // The external call is isolated in a new transaction; any exception is logged, rolled
        // back, and leaves result null.
        try (TXHandle h = TX.requiresNew()) {
            try {
               result =  DispatchServiceHelper.invokeExternalService("image", apiNumber, params);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
                // 设置回滚标识
                h.markRollback();
            }
        }
        // A null result, from an exception or an empty return, falls back to a direct POST with
        // the transport keys removed.
        if(null==result){
            params.remove("imageUrl");
            params.remove("fpy_access_token");
            json = JSONObject.toJSONString(params);
            return sendHttpsRequestByPost(url, json);
        }
        //请求成功，则解析结果，如果解析失败则直接发送原生请求
        try{
            // Parsing only checks that the result is a JSON object; the parsed value is discarded
            // and the original string is returned.
            JSONObject.parseObject(result.toString());
            logger.info("isc请求编码："+apiNumber+",请求成功。");
        }catch (Exception e){
            logger.warn("集成管理API调用失败，直接调用原生请求",e);
            params.remove("imageUrl");
            params.remove("fpy_access_token");
            json = JSONObject.toJSONString(params);
            return sendHttpsRequestByPost(url, json);
        }
        return result.toString();
    }

    /**
     * 获得缓存的影像系统信息
     * 缓存中保存的影像系统信息从影像配置中找到被启用的影像系统，并将其信息转换为json格式字符串，如果配置中没有被启用的影像系统则缓存没有启用影像系统的标识
     *
     * @return 影像系统信息
     */
    public static ImageSysInfo getEnableImageSysInfo() {
        // The cached JSON is trusted only when supportMult is present; a missing value counts as
        // incomplete and forces a reload from bas_imageconfig.
        String imageSysJsonString = BosImageDistributeSessionCache.get(IMGSYS_CACHE_KEY);
        ImageSysInfo imageSysInfo = null;
        boolean needQueryInDB = false;
        if (StringUtils.isNotEmpty(imageSysJsonString)) {
            // 转为影像系统信息
            imageSysInfo = JSONObject.parseObject(imageSysJsonString, ImageSysInfo.class);
        }
        if (imageSysInfo == null || imageSysInfo.getSupportMult() == null) {
            needQueryInDB = true;
        }
        // 缓存中不存在完整的影像系统信息，需要从数据库中查询，并放入缓存
        if (needQueryInDB) {
            // 先查缓存看是否有被启用的影像系统
            String hasEnableImageSys = BosImageDistributeSessionCache.get(HAS_ENABLE_SYS);
            // A cached "false" throws without touching the database; a cached "true" does not skip
            // the query.
            if (StringUtils.isNotEmpty(hasEnableImageSys)) {
                boolean hasEnable = Boolean.parseBoolean(hasEnableImageSys);
                if (!hasEnable) {
                    throw new KDBizException(ResManager.loadKDString("没有启用的影像系统。",
                        "SSCImageUtils_3", "bos-image-formplugin", new Object[0]));
                }
            }
            // Only a bas_imageconfig row whose enable field equals "A" counts as enabled.
            QFilter filter = new QFilter("enable", "=", "A");
            DynamicObject imageConfig =
                BusinessDataServiceHelper.loadSingle("bas_imageconfig",
                    "id,number,simplename,imagesystermip,imageport,externalerp.number,clientid,clientsecret,imageurl,imageplugin,supportmult,supportmobile",
                    new QFilter[] {filter});

            // Caches the negative flag before throwing, so later calls fail fast at the check
            // above.
            if (imageConfig == null) {
                BosImageDistributeSessionCache.put(HAS_ENABLE_SYS, String.valueOf(Boolean.FALSE));
                throw new KDBizException(ResManager.loadKDString("没有启用的影像系统。",
                    "SSCImageUtils_3", "bos-image-formplugin", new Object[0]));
            }

            // 影像系统相关参数赋值
            imageSysInfo = new ImageSysInfo();
            String ip = imageConfig.getString("imagesystermip");
            String imageUrl = imageConfig.getString("imageurl");

            String port = imageConfig.getString("imageport");
            imageSysInfo.setNumber(imageConfig.getString("number"));

            imageSysInfo.setImageSysIp(ip);
            imageSysInfo.setName(imageConfig.getString("simplename"));
            imageSysInfo.setImagePort(port);
            if (StringUtils.isEmpty(imageUrl)) {
                imageSysInfo.setImageUrl("http://" + ip + ":" + port);
            } else {
                imageSysInfo.setImageUrl(imageUrl.trim());
            }
            imageSysInfo.setClientId(imageConfig.getString("clientid"));

            imageSysInfo.setClientSecret(imageConfig.getString("clientsecret"));
            DynamicObject externalerp = imageConfig.getDynamicObject("externalerp");
            imageSysInfo.setExternalerpNumber(externalerp == null ? null : externalerp.getString("number"));
            imageSysInfo.setSupportMobile(imageConfig.getBoolean("supportmobile"));
            imageSysInfo.setSupportMult(imageConfig.getBoolean("supportmult"));
            // Both cache entries are written together, and with no expiry argument here.
            BosImageDistributeSessionCache.put(IMGSYS_CACHE_KEY, JSONObject.toJSONString(imageSysInfo));
            BosImageDistributeSessionCache.put(HAS_ENABLE_SYS, String.valueOf(Boolean.TRUE));
        }
        return imageSysInfo;
    }

    /**
     * 获取有效的影像提醒规则
     * @return 影像提醒规则集合
     */
    public static DynamicObjectCollection getEnableImageRemindRule(){
        // Loads remind rules whose enable field is "1"; aliases flatten nested base-data fields
        // into columns such as orgid and billtypenumber.
        QFilter filter = new QFilter("enable", "=", "1");
        return QueryServiceHelper.query("bas_imageremind", "id,number,messagetemplate,calendartype,messagetitle,messageobject,expiredday,remindcycle,msgchannel.FBasedataId.number as msgchannelnumber,priority,noticescene," +
                "org.FBasedataId as orgid,org.FBasedataId.name as orgname,billtype.FBasedataId.number as billtypenumber,billtype.FBasedataId.name as billtypename", new QFilter[] { filter });

    }


    /**
     * 获取有效的影像匹配规则
     * @return 影像匹配规则集合
     */
    @Deprecated
    public static DynamicObjectCollection getEnableImageStrategy(){
        // Same enable filter as the remind rules, applied to bos_imagestrategy and returning its
        // numbering fields.
        QFilter filter = new QFilter("enable", "=", "1");
        return QueryServiceHelper.query("bos_imagestrategy", "number,level,isgen,imageprefix,israndom," +
                "org.FBasedataId as orgid,org.FBasedataId.name as orgname,billtype.FBasedataId.number as billtypenumber,billtype.FBasedataId.name as billtypename", new QFilter[] { filter });
    }

    /**
     * 匹配出单据对应的影像匹配规则
     * @param billType 表单标识
     * @param orgIdList 组织ID
     */
    public static Map<Long,Map<String,Object>> matchImageStrategy(String billType, List<Long> orgIdList){

        // Result maps each org id to isRandom, isGen and prefix; strategyLevelMap keeps the level
        // that won for each org.
        Map<Long,Map<String,Object>> resultMap = new HashMap<>(orgIdList.size());

        Map<Long,Integer> strategyLevelMap = new HashMap<>(orgIdList.size());

        Map<String,Object> defaultStrategy = new HashMap<>(4);
        // 默认策略来源：40 按单据类型，1 默认策略，0 无
        int defaultLevel = 0;

        // billType is expected to be the number of an existing bos_formmeta record, whose id
        // becomes the bill-type filter value.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[]{
                new QFilter("number", "=",billType)
        });
        String billTypeId = dynamicObject.getString("id");
        // The left joins keep every enabled strategy, with org or billType null when the strategy
        // is not linked to a requested org or to this form.
        String querySql = "select a.fid,a.fnumber,a.flevel,a.fimageprefix,a.fisgen,a.fisrandom,b.fbasedataid org ,c.fbasedataid billType from t_bas_imagestrategy a left join t_bas_imastrategyorg b on a.fid = b.fid and b.fbasedataid in (%s) left join t_bas_imastrategybill c on a.fid = c.fid and c.fbasedataid = ? where a.fenable = '1'";

        // Org ids are joined into the IN list, e.g. [100, 200] becomes "100,200" and is
        // substituted for %s.
        String orgIdStr = orgIdList.stream().map(Object::toString).collect(Collectors.joining(","));
        querySql = String.format(querySql,orgIdStr);

        try(DataSet ds = DB.queryDataSet("bos.image.matchImageStrategy", DBRoute.of("sys"), querySql,new Object[]{billTypeId});)
        {
            while (ds.hasNext()){
                Row row = ds.next();

                Long orgId = row.getLong("org");
                // A null org from the left join becomes 0, meaning the row matches none of the
                // requested orgs.
                if(orgId==null){
                    orgId = 0L;
                }

                String bill = row.getString("billType");

                Integer level = row.getInteger("flevel");
                boolean isRandom = "1".equals(row.getString("fisrandom"));
                boolean isGen = "1".equals(row.getString("fisgen"));
                String prefix = row.getString("fimageprefix");

                // 按单据类型和组织
                if(orgId!=0&& !StringUtils.isEmpty(bill)){
                    strategyLevelMap.put(orgId, level);
                    Map<String,Object> strategyInfo = new HashMap<>(4);
                    strategyInfo.put("isRandom",isRandom);
                    strategyInfo.put("isGen",isGen);
                    strategyInfo.put("prefix",prefix);
                    resultMap.put(orgId,strategyInfo);


                }else if(orgId!=0){

                    // 按组织
                    Integer matchedLevel = strategyLevelMap.get(orgId);

                    // An org-only row replaces an existing entry only when its level is strictly
                    // lower; e.g. stored level 5 is replaced by 3 but kept against 5 or 7.
                    if(matchedLevel!=null&&level>=matchedLevel){
                        continue;
                    }
                    strategyLevelMap.put(orgId, level);
                    Map<String,Object> strategyInfo = new HashMap<>(4);
                    strategyInfo.put("isRandom",isRandom);
                    strategyInfo.put("isGen",isGen);
                    strategyInfo.put("prefix",prefix);
                    resultMap.put(orgId,strategyInfo);
                }else if(!StringUtils.isEmpty(bill)){
                    // 按单据类型
                    if(defaultLevel<40){
                        defaultLevel = 40;
                        defaultStrategy.put("isRandom",isRandom);
                        defaultStrategy.put("isGen",isGen);
                        defaultStrategy.put("prefix",prefix);
                    }
                }else{
                    // 默认策略
                    if(defaultLevel==0&&level>40){
                        defaultLevel = 1;
                        defaultStrategy.put("isRandom",isRandom);
                        defaultStrategy.put("isGen",isGen);
                        defaultStrategy.put("prefix",prefix);
                    }
                }
            }
        }
        // 不满足上面条件全部使用默认策略
        if(defaultLevel>0){
            // Orgs with no entry of their own all share the same defaultStrategy map instance;
            // when no default was found they are left out of the result.
            for (Long orgId : orgIdList) {
                resultMap.putIfAbsent(orgId,defaultStrategy);
            }

        }
        return resultMap;
    }

    public static String getFpyAccessToken(ImageSysInfo imageSysInfo) throws Exception {
        // The token is cached per current user; a miss or empty value triggers a new login
        // request.
        String cachedToken  = BosImageDistributeSessionCache.get(FPY_TOKEN_KEY+ RequestContext.get().getCurrUserId());
        if(StringUtils.isEmpty(cachedToken)){
            return getFpyAccessTokenByRequest(imageSysInfo);
        }else{
            return cachedToken;
        }
    }

    private static String getFpyAccessTokenByRequest(ImageSysInfo imageSysInfo) throws Exception {

        // Requires an image system with both clientId and clientSecret, otherwise a checked
        // Exception is thrown before any request.
        if (imageSysInfo == null) {
            throw new Exception(ResManager.loadKDString("没有启用的影像系统！",
                "SSCImageUtils_1", "bos-image-formplugin", new Object[0]));
        }
        String clientId = imageSysInfo.getClientId();
        String clientSecret = imageSysInfo.getClientSecret();
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret)) {
            throw new Exception(ResManager.loadKDString("影像系统配置的clientId或clientSecret为空！",
                "SSCImageUtils_6", "bos-image-formplugin", new Object[0]));
        }

        // 当前时间戳，毫秒
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // Sign is the lowercase MD5 hex of clientId, clientSecret and the millisecond timestamp
        // concatenated in that order.
        String sign = getMD5(clientId + clientSecret + timeStamp);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("imageUrl", imageSysInfo.getImageUrl());
        jsonObject.put("clientId", clientId);
        jsonObject.put("clientSecret", clientSecret);
        jsonObject.put("sign", sign);
        jsonObject.put("timestamp", timeStamp);
        jsonObject.put("fsource", 4);
        Long currentUserId = RequestContext.get().getCurrUserId();
        DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user", "username,phone,email");

        if(userObject==null){
            // If the current user cannot be loaded, the contact fields come from user id 1, while
            // feasUid below still carries the current user id.
            logger.info("获取到的当前用户为空，转而获取用户id为1的用户信息");
            userObject = BusinessDataServiceHelper.loadSingleFromCache(1L, "bos_user", "username,phone,email");
        }

        Object phone = userObject.get("phone");
        Object email = userObject.get("email");
        Object username = userObject.get("username");

        jsonObject.put("fphoneNumber", phone);
        jsonObject.put("fuserName", username);
        jsonObject.put("fuserEmail", email);
        jsonObject.put("feasUid", String.valueOf(currentUserId));

        String loginUrl = imageSysInfo.getImageUrl() + TOKEN_URL;
        // Goes through requestIscApi, so on the direct fallback imageUrl is stripped from the body
        // and the request is sent to loginUrl.
        String result = requestIscApi("image-fpy-gettoken", loginUrl, jsonObject.toJSONString());

        JSONObject jsonObjectRespond = JSONObject.parseObject(result) ;
        // 日志中不输出密钥、签名和用户信息
        jsonObject.remove("clientId");
        jsonObject.remove("sign");
        jsonObject.remove("clientSecret");
        jsonObject.remove("fuserName");
        jsonObject.remove("fuserEmail");
        jsonObject.remove("fphoneNumber");
        logger.info("从影像系统获取token,请求地址为：" + loginUrl + ",jsonObject:" + jsonObject.toJSONString());

        String errcode = jsonObjectRespond.getString("errcode");
        if (ERRORDESCNO_SUCCESS.equals(errcode)) {
            jsonObjectRespond = jsonObjectRespond.getJSONObject("data");
            String token = jsonObjectRespond.getString("accessToken");
            // The token is cached for half of expiresTime, e.g. 7200 gives 3600, under the same
            // per-user key that getFpyAccessToken reads.
            int expired = jsonObjectRespond.getIntValue("expiresTime");
            //token缓存，缓存时长为token有效时长的二分之一
            BosImageDistributeSessionCache.put(FPY_TOKEN_KEY+currentUserId, token, expired / 2);
            return token;
        }
        // Any errcode other than "0000" throws, with the whole response JSON in the message.
        throw new Exception(String.format(ResManager.loadKDString("获取token失败：%1$s",
            "SSCImageUtils_2", "bos-image-formplugin", new Object[0]), jsonObjectRespond.toJSONString()));

    }


    /**
     * Callback shape for obtaining token JSON from a parameter map; it may throw a checked
     * exception.
     */
    @FunctionalInterface
    public interface RequestTokenFunction {
        JSONObject getToken(Map<String, Object> param) throws Exception;
    }

    /**
     * 删除缓存的FPY Token信息
     */
    public static void removeFPYAccessToken() {
        // 删除该用户的accessToken缓存信息
        Long userId = RequestContext.get().getCurrUserId();
        logger.info("删除缓存的"+userId+"访问发票云的token");
        // Only the current user's token is evicted; other users' cached tokens stay.
        BosImageDistributeSessionCache.remove(FPY_TOKEN_KEY+userId);
    }

    /**
     * Returns the digest as lowercase hex, always 32 characters for MD5, or an empty string if
     * hashing fails.
     */
    public static String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(str.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // Bytes below 0x10 get a leading zero so each byte yields two characters, e.g.
                // 0x0a becomes "0a" rather than "a".
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append('0').append(Integer.toHexString(0xFF & hash[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
            return hexString.toString();
        } catch (Exception e) {
            logger.error("md5计算出错：" + e.getMessage(),e);
        }
        return "";
    }

    /**
     * 批量获取最近一次提醒时间
     * @param remindImageNumbers 需要提醒的影像的编码集合
     * @return 影像编码和影像提醒动态对象的映射关系，如果影像编码在影像提醒对象中不存在或者数据库中没有对应的影像提醒对象，则不会存入该映射关系，请使用时注意判断
     */
    public static Map<String, DynamicObject> getLatestRemindTime(Set<String> remindImageNumbers) {
        // Records are keyed by imagenumber; when several share a number, the last one loaded
        // overwrites the earlier ones.
        Map<String, DynamicObject> result = new HashMap<>(16);
        QFilter filter = new QFilter("imagenumber", "in", remindImageNumbers);
        DynamicObject[] imageRemindRecords = BusinessDataServiceHelper.load("bas_imageremindrecord",
                "id,latestremind,imagenumber,messageid", new QFilter[] {filter});
        if (imageRemindRecords == null || imageRemindRecords.length == 0) {
            return result;
        }
        for (int i = 0; i < imageRemindRecords.length; i++) {
            result.put(imageRemindRecords[i].getString("imagenumber"), imageRemindRecords[i]);
        }
        return result;
    }

    public static Object getImageSysParams(String field){
        // Reads the parameter at the root organization and logs the value found.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        Object imageSysParams = getImageSysParams(field, rootOrgId);
        logger.info("获取根组织"+rootOrgId+"的系统参数"+field+"的值为："+imageSysParams);
        return imageSysParams;
    }

    public static Object getImageSysParams(String field, long orgId) {
        // Builds the parameter key from the fixed application id and the given org, then reads the
        // field through the parameter cache.
        AppParam param = new AppParam(SYS_APP_ID, orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, field);
    }

}
