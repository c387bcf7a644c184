/*
 * Holds helper methods for an invoice image workflow. Settings come from the parameter table
 * task_paramcontrol and the client credentials from bas_imageconfig. A token is fetched from the
 * invoice cloud with an MD5-signed request and kept in a distributed session cache under
 * "ssc-invoice-token". The usual path is getUrl, then getToken (cache or getOriginToken), then
 * piaozoneCheck, which refetches the token when the service answers 1300. All JSON POSTs share one
 * pooled connection manager set up in the static block. Other methods read and write the image
 * queue, bill-image map and invoice maintenance entities, and publish error records to the ssc
 * message queue.
 */
package kd.bos.invoice.util;

import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * @功能描述:  共用方法工具类
 **/
public class InvoiceUtil {
	/**
	 * Entity, field and parameter names reused by the queries below; task_paramcontrol rows are
	 * name/value pairs looked up by paramname.
	 */
	private static final String ERRCODE = "errcode";
	private static final String TASK_PARAMCONTROL = "task_paramcontrol";
	private static final String PARAM_VALUE = "paramvalue";
	private static final String PARAM_NAME = "paramname";
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	private static final String CLIENT_ID = "clientId";
	private static final String CLIENT_SECRET = "clientSecret";
	private static final String TIMESTAMP = "timestamp";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String BILL_NUMBER = "billnumber";
	/**
	 * Key of the token request body, while CLIENT_ID is the key of the map returned by
	 * getClientParam.
	 */
	private static final String CLIENT_ID1 = "client_id";
	private static final String BILLTYPE = "billtype";
	private static final String BILL_ID = "billid";
	private static final String IMAGE_NUMBER = "imagenumber";
	private static final String TASK_IMAGEQUEUE = "task_imagequeue";

	/**
	 * Set once in the static block and shared by every client that createHttpClient builds, so all
	 * POSTs from this class draw on one pool.
	 */
	private static PoolingHttpClientConnectionManager poolingHttpClientConnectionManager;
	private static final Log logger = LogFactory.getLog(InvoiceUtil.class);
	/**
	 * The pool allows at most 4 open connections in total and 2 per host; a further concurrent
	 * request to the same host waits for a free connection.
	 */
	private static final int MAX_TOTAL = 4;
	private static final int MAX_PER_ROUTE = 2;
	/**
	 * Shared ORM used by getRecogUrl, isRecognizaInvoice and getParam; isExistImagequeue creates
	 * its own.
	 */
	private static ORM orm = ORM.create();
	private static final String SAVE_URL = "/m4/fpzs/expense/entry/save";
	/**
	 * Timeouts in milliseconds (30000 = 30 s), used for every HTTP call here and as the fallback
	 * in getHttpOverTimeConfig.
	 */
	private static final int CONNECTIONTIMEOUT = 30000;
	private static final int READTIMEOUT = 30000;
	/**
	 * errcode value that marks a successful token response.
	 */
	private static final String ERRORDESCNO_SUCCESS = "0000";

	static{
		// Registers plain sockets for http and the default SSL factory for https, so the pool can
		// serve both schemes.
		SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
		PlainConnectionSocketFactory plainSocketFactory = PlainConnectionSocketFactory.getSocketFactory();
		Registry<ConnectionSocketFactory>  registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", plainSocketFactory)
				.register("https", sslSocketFactory).build();
		poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry);
		poolingHttpClientConnectionManager.setMaxTotal(MAX_TOTAL);
		poolingHttpClientConnectionManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);
	}

	/**
     * 计算md5
     * @param text
     * @return
     */
    public static String getMD5(String text) {
        try {
        	// Obtains the digest reflectively, which has the same effect as
        	// MessageDigest.getInstance("MD5"); any failure is logged and gives null.
        	Class<?> mdClass= Class.forName("java.security.MessageDigest");
        	Method md5Method = mdClass.getMethod("getInstance", String.class);
        	MessageDigest md = (MessageDigest) md5Method.invoke(null, "MD5");

            md.update(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number non-negative, and %032x pads with leading zeros so the
            // result is always 32 hex characters, e.g. a digest starting with byte 0x0a yields
            // "0a…" rather than "a…".
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (Exception e) {
            logger.error("计算md5出错：" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 读取图片链接转换为base64字符串
     *
     * @param imgFile 图片链接
     * @return
     */
    public static String GetImageStr(String imgFile) {
    	// An empty path returns an empty string without touching the file system.
    	if(StringUtils.isEmpty(imgFile)) {
    		return "";
    	}
        // 将图片文件转化为字节数组字符串，并对其进行Base64编码处理
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(FilenameUtils.getName(imgFile));
            // The buffer is sized from available(), which for a file stream is the bytes left to
            // read, and a single read call fills it.
            data = new byte[in.available()];//创建合适文件大小的数组
            in.read(data);//读取文件中的内容到data数组
        } catch (IOException e) {
            logger.error("读取图片链接出错：" + e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭输入流出错");
                }
            }
        }
        //返回Base64编码过的字符串
        Base64.Encoder encoder = Base64.getEncoder();
        // data stays null only if opening or sizing failed; then "" is returned instead of an
        // encoding.
        return data == null ? "" : encoder.encodeToString(data);
    }

	/**
	 * 调用发票云图片验真接口
	 * @param checkUrl：验真接口地址
	 * @param token:授权token
	 * @param baseUrl :发票云url
	 * @param imageNumber :发票影像编号
	 * @param bodyJson :请求体
	 * @return :发票验证结果
	 */
	public static Map piaozoneCheck(String checkUrl, String token, String baseUrl, String imageNumber, String bodyJson) {
	    /**
	     * 返回1300时重新获取token，获取不到则返回结果为空
	     */
	    Map<String, String> content = new HashMap<>();
		// The returned map always has "token" and "result"; "token" is the token finally used, so
		// a caller can keep a refreshed value.
		content.put("token",token);
        // The token is appended straight to checkUrl, so checkUrl must already end with whatever
        // precedes the token value.
        String url = checkUrl+token;
        logger.info("url:"+checkUrl+" bodyJson:"+bodyJson);
        String result = sendHttpsRequestByPost(url,bodyJson,CONNECTIONTIMEOUT,READTIMEOUT);
        // An empty or failed response parses to an empty object, errorCode is then null, and the
        // first result is returned unchanged.
        JSONObject json = parseResult(result);
        String errorCode = json.getString(ERRCODE);
        // There is at most one retry: on 1300 a new token is fetched and the request is sent once
        // more, and that second response is returned whatever its code.
        if("1300".equals(errorCode)){//错误码为1300时重新获取token
            String originToken = getOriginToken(baseUrl,imageNumber);
            if(StringUtils.isEmpty(originToken)){
                // 返回错误信息
				content.put("result",null);
				// A null "result" means no token could be obtained; "token" still holds the token
				// passed in.
				return content;
            }
            // 重新调用验真接口
            url = checkUrl+originToken;
            // 存储返回结果
            content.put("token",originToken);
            result = sendHttpsRequestByPost(url,bodyJson,CONNECTIONTIMEOUT,READTIMEOUT);
        }
        content.put("result",result);
        return content;
    }

    /**
     * 获取云平台url
     * @return
     */
	public static String getUrl(){
		// Reads the base URL from the invoiceCloudUrl parameter row; a missing row raises a
		// business exception rather than returning null.
		DynamicObject invoiceCloudEnv = QueryServiceHelper.queryOne(TASK_PARAMCONTROL, PARAM_VALUE, new QFilter[]{new QFilter(PARAM_NAME, QCP.equals,"invoiceCloudUrl")});
		if(invoiceCloudEnv == null){
			throw new KDBizException(ResManager.loadKDString("共享控制变量未设置发票云url","InvoiceUtil_8","bos-image-formplugin"));
		}
		return invoiceCloudEnv.getString(PARAM_VALUE);
	}

	/**
	 * 发票识别获取token接口测试(单点调试界面)
	 * @param iFormView
	 */
	public void getInvoiceToken(IFormView iFormView){
		//获取url
		String baseUrl = getUrl();
		// Makes the same single token request as the first attempt in getOriginToken, but shows
		// the request and response in a dialog and neither retries nor caches.
		String loginUrl = baseUrl + "/base/oauth/token";//拼入url
		//clientId
		Map<String,String> clientMap = getClientParam();
		String clientId = clientMap.get(CLIENT_ID);
		//clientSecret
		String clientSecret = clientMap.get(CLIENT_SECRET);
		//timestamp
		String timeStamp = String.valueOf(System.currentTimeMillis());
		//md5(clientId+clientSecret+timestamp)
		String sign = getMD5(clientId+clientSecret+timeStamp);
		//调用发票云请求token
		JSONObject jsonObject = new JSONObject();
		// Body fields: client_id, sign as the MD5 hex of clientId+clientSecret+timestamp joined
		// with no separator, and the timestamp in milliseconds.
		jsonObject.put(CLIENT_ID1, clientId);
		jsonObject.put("sign", sign);
		jsonObject.put(TIMESTAMP, timeStamp);
		//展示信息
		StringBuilder showMessage = new StringBuilder();
		showMessage.append(ResManager.loadKDString("请求参数：","InvoiceUtil_9","bos-image-formplugin")).append('\n');
		showMessage.append("loginUrl：").append(loginUrl).append('\n');
		showMessage.append("clientId：").append(clientId).append('\n');
		showMessage.append("clientSecret：").append(clientSecret).append('\n');
		showMessage.append("sign：").append(sign).append('\n');
		showMessage.append("connectionTimeout：").append(CONNECTIONTIMEOUT).append('\n');
		showMessage.append("readTimeout：").append(READTIMEOUT).append('\n');
		showMessage.append(ResManager.loadKDString("响应结果：","InvoiceUtil_10","bos-image-formplugin")).append('\n');

		//发送请求
		String result = sendHttpsRequestByPost(loginUrl,jsonObject.toJSONString(),CONNECTIONTIMEOUT,READTIMEOUT);
		 // An empty response parses to an empty object, so errcode is null and the failure branch
		 // runs.
		 jsonObject = parseResult(result);
		 //返回包中errcode为0000表示请求成功
		String errcode = jsonObject.getString(ERRCODE);
		if(ERRORDESCNO_SUCCESS.equals(errcode)){
			showMessage.append(ResManager.loadKDString("获取token成功！","InvoiceUtil_11","bos-image-formplugin")).append('\n');
			showMessage.append("access_token：").append(jsonObject.getString(ACCESS_TOKEN)).append('\n');
		}else{  //不为0000表示请求失败
			showMessage.append(ResManager.loadKDString("获取token失败！","InvoiceUtil_12","bos-image-formplugin")).append('\n');
			showMessage.append(ResManager.loadKDString("失败原因：","InvoiceUtil_13","bos-image-formplugin")).append(jsonObject.toJSONString()).append('\n');
		}
		//窗口打印信息
		iFormView.showMessage(ResManager.loadKDString("发票识别获取token接口测试","InvoiceUtil_14","bos-image-formplugin"), showMessage.toString(), MessageTypes.ImageWithText_m);
	}

	/**
	 * 当没有获取到token时重新获取
	 * @param baseUrl 地址
	 * @return
	 */
	public static String getToken(String baseUrl,String imagenumber){
		// A cached token is returned first; only on a miss is a new one requested, and a
		// successful request refills the cache.
		String invoiceToken = BosImageDistributeSessionCache.get("ssc-invoice-token");
		if(StringUtils.isNotEmpty(invoiceToken)){
			return  invoiceToken;
		}
		return  getOriginToken(baseUrl,imagenumber);
	}

	/**
	 * Looks up one bill-image mapping row by billid; with no row, both keys map to "", so the map
	 * never holds null values.
	 */
	public static Map<String, String> selectBillNumberByBillId(String billId) {
		String billnumber = "";
		String billtype = "";
		Map<String, String> map = new HashMap<>();
		QFilter filter = new QFilter(BILL_ID,"=",billId);
		QFilter[] filters = { filter };
		DynamicObject result = BusinessDataServiceHelper.loadSingle("task_billimagemap", "billnumber,billtype", filters);
		if (result != null) {
			billnumber = result.getString(BILL_NUMBER);
			billtype = result.getString(BILLTYPE);
		}
		map.put(BILL_NUMBER, billnumber);
		map.put(BILLTYPE, billtype);
		return map;
	}

	/**
	 * 重新获取原始的token
	 * @param baseUrl 地址
	 * @return
	 */
	public static String getOriginToken(String baseUrl,String imagenumber){
		// Timestamp and sign are computed once and reused by the second attempt, so the retry
		// sends an identical body.
		String loginUrl = baseUrl + "/base/oauth/token";//拼入url
		//clientId
		Map<String,String> clientMap = getClientParam();
		String clientId = clientMap.get(CLIENT_ID);
		//clientSecret
		String clientSecret = clientMap.get(CLIENT_SECRET);
		//timestamp
		String timeStamp = String.valueOf(System.currentTimeMillis());
		//md5(clientId+clientSecret+timestamp)
		String sign = getMD5(clientId+clientSecret+timeStamp);
		//调用发票云请求token
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(CLIENT_ID1, clientId);
		jsonObject.put("sign", sign);
		jsonObject.put(TIMESTAMP, timeStamp);
		logger.error("获取token前--loginUrl:" + loginUrl + ",jsonObject:" + jsonObject.toJSONString());
		String result = sendHttpsRequestByPost(loginUrl,jsonObject.toJSONString(),CONNECTIONTIMEOUT,READTIMEOUT);
		jsonObject = parseResult(result);
		//返回包中errcode为0000表示请求成功
		String errcode = jsonObject.getString(ERRCODE);
		// token stays null and expired stays 0 until a successful response sets them.
		String token = null;
		int expired = 0;//过期时间
		if(ERRORDESCNO_SUCCESS.equals(errcode)){
			logger.error("第一次 获取token成功");
			token = jsonObject.getString(ACCESS_TOKEN);
			// getIntValue gives 0 when expires_in is absent.
			expired = jsonObject.getIntValue("expires_in");
		}  else{  //不为0000表示请求失败
			logger.error("第一次 token获取失败--jsonObject:" + jsonObject.toJSONString());
			JSONObject jsonObject2 = new JSONObject();
			jsonObject2.put(CLIENT_ID1, clientId);
			jsonObject2.put("sign", sign);
			jsonObject2.put(TIMESTAMP, timeStamp);
			// Second and final attempt.
			result = sendHttpsRequestByPost(loginUrl,jsonObject2.toJSONString(),CONNECTIONTIMEOUT,READTIMEOUT);
			jsonObject2 = parseResult(result);
			//返回包中errcode为0000表示请求成功
			errcode = jsonObject2.getString(ERRCODE);
			if(ERRORDESCNO_SUCCESS.equals(errcode)){
				logger.error("第二次 获取token成功");
				token = jsonObject2.getString(ACCESS_TOKEN);
				expired = jsonObject2.getIntValue("expires_in");
			}else{
				logger.error("第二次 token获取失败--jsonObject:" + jsonObject2.toJSONString());
				// After two failures an error record carrying the image number goes to the ssc
				// queue, and null is returned without writing the cache; a publish failure is only
				// logged.
				JSONObject errorlog = new JSONObject();
				errorlog.put("errorMsg",
						String.format(
								ResManager.loadKDString("影像编码：%1$s，在发票识别时token为空导致无法识别发票，为空的原因是：%2$s",
										"InvoiceUtil_7", "bos-image-formplugin"),
								imagenumber, jsonObject2.toJSONString()));
				errorlog.put("errorStack", imagenumber);
				errorlog.put("type", "invoice");
				errorlog.put("method","kd.bos.invoice.util.InvoiceUtil.getToken");
				String errorlogString = errorlog.toJSONString();
				MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.create.ssc_recordexception");
				try {
					pub.publish(errorlogString);
					return null;
				} catch (Exception e1) {
					logger.error("调用MQ失败");
					return null;
				} finally {
					// The publisher is closed after the return value is fixed, in both the success
					// and the failure branch.
					pub.close();
				}
			}
		}
		//放入缓存，以秒为单位
        BosImageDistributeSessionCache.put("ssc-invoice-token",token,expired/2);//过期时间设置为一半
		// Reached only after a success; the cache entry above lives expired/2 seconds, e.g.
		// expires_in 7200 gives 3600, so a cached token is replaced before the server's lifetime
		// ends.
		return  token;
	}

	/**
	 * 解析接口返回结果，请求失败没有返回内容时视为空结果
	 */
	private static JSONObject parseResult(String result) {
		// A null or empty response becomes an empty object, so callers can call getString without
		// null checks; malformed JSON still throws from parseObject.
		return StringUtils.isEmpty(result) ? new JSONObject() : JSONObject.parseObject(result);
	}

	/**
	 * 向指定URL发送POST方法的请求
	 *
	 * @param url
	 * @param json
	 * @return
	 */

	public static final String sendHttpsRequestByPost(String url,String json,int connectionTimeout,int readTimeout) {
        // setContentType below replaces the JSON content type given to StringEntity, so the
        // request is sent as "text/json;" while the body is still encoded from
        // ContentType.APPLICATION_JSON.
        String CONTENT_TYPE_TEXT_JSON = "text/json;";
        String responseContent = null;
		CloseableHttpResponse response=null;
		CloseableHttpClient httpClient =null;
		try {
			// The client is never closed: closing a client built on this connection manager would
			// shut down the shared pool for every later call. Closing the response releases the
			// connection instead.
			httpClient = createHttpClient(connectionTimeout, readTimeout);
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_JSON);
			se.setContentType(CONTENT_TYPE_TEXT_JSON);
			httpPost.setEntity(se);
			response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if(entity!=null) {
				// toString consumes the whole entity, so the connection can go back to the pool
				// once the response is closed.
				responseContent = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (Exception e) {
			// Any failure, such as a bad URL, a timeout or an I/O error, is logged and null is
			// returned; parseResult turns that into an empty object.
			logger.error("发送HTTP POST出错："+e.getMessage(),e);
		}finally{
			if(response!=null) {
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
	 * Deletes the image-queue rows that match both billid and imagenumber.
	 */
	public static void deleteRegData(String billId,String imageNumber) {
        QFilter fbillId = new QFilter(BILL_ID,"=", billId);
        QFilter fimageNumber = new QFilter(IMAGE_NUMBER,"=",imageNumber);
        QFilter[] filter = {fbillId,fimageNumber};
        DeleteServiceHelper.delete(TASK_IMAGEQUEUE, filter);
    }

    /**
     * 根据billid和imagenumber校验影像队列表是否存在，三个号table号，billid，imagenumber
     * @param billId
     * @param imageNumber
     * @return
     */
    public static boolean isExistImagequeue(String billId, String imageNumber){
        // This local ORM shadows the static one; exists is true when at least one row matches both
        // filters.
        ORM orm = ORM.create();
        QFilter fbillId = new QFilter(BILL_ID, "=" ,billId);
        QFilter fimageNumber = new QFilter(IMAGE_NUMBER, "=" ,imageNumber);
        QFilter[] filter = {fbillId,fimageNumber};
        return orm.exists(TASK_IMAGEQUEUE, filter);
    }

	/**
	 * 用来替换任务表状态
	 * @param billId
	 * @param imageNumber
	 * @param status
	 */
	public static void changeRecStatus(String billId,String imageNumber,String status){
		QFilter fbillId = new QFilter(BILL_ID,"=",billId);
		QFilter fimageNumber = new QFilter(IMAGE_NUMBER,"=",imageNumber);
		QFilter filters[] = {fbillId,fimageNumber};
		// Loads only id and state; every matching row gets the same status and all are saved in
		// one call, and with no match nothing is saved.
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(TASK_IMAGEQUEUE, "id,state", filters);
		if(dynObjs!=null&&dynObjs.length>0){
			for(DynamicObject dynObj:dynObjs){
				dynObj.set("state",status);
			}
			SaveServiceHelper.save(dynObjs);
		}

	}

	/**
	 * 影像队列中seq更新
	 * @param billId
	 * @param imageNumber
	 * @param seq
	 */
	public void changeRecSeq(String billId,String imageNumber,String seq){
		QFilter fbillId = new QFilter(BILL_ID,"=",billId);
		QFilter fimageNumber = new QFilter(IMAGE_NUMBER,"=",imageNumber);
		QFilter filters[] = {fbillId,fimageNumber};
		// Same pattern as changeRecStatus but sets imageseq; as an instance method it needs an
		// InvoiceUtil object.
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(TASK_IMAGEQUEUE, "id,imageseq", filters);
		if(dynObjs!=null&&dynObjs.length>0){
			for(DynamicObject dynObj:dynObjs){
				dynObj.set("imageseq",seq);
			}
			SaveServiceHelper.save(dynObjs);
		}
	}

	/**
	 * 记录异常信息
	 * @param errorMsg
	 * @param errorStack
	 * @param type
	 * @param method
	 */
	public static void sendErrorMessage(String errorMsg,String errorStack,String type,String method){
		// Same message shape and queue as the failure path of getOriginToken; a publish error is
		// logged, not rethrown, and the publisher is closed either way.
		JSONObject errorlog = new JSONObject();
		errorlog.put("errorMsg",errorMsg);
		errorlog.put("errorStack",errorStack);
		errorlog.put("type",type);
		errorlog.put("method",method);
		String errorlogString = errorlog.toJSONString();
		MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.create.ssc_recordexception");
		try {
			pub.publish(errorlogString);
		} catch (Exception e1) {
			logger.error("调用MQ失败",e1);
		} finally {
			pub.close();
		}
	}

	/**
	 * 直接插入任务表状态
	 * @param billId
	 * @param imageNumber
	 * @param status
	 * @param seq
	 */
	public static void changeRecStatus(String billId,String imageNumber,String status,int seq){
		// This overload inserts a new image-queue row rather than updating one; it does not itself
		// look for an existing row with the same billid and imagenumber.
		MainEntityType type = EntityMetadataCache.getDataEntityType(TASK_IMAGEQUEUE);
		DynamicObject obj = new DynamicObject(type);
		obj.set("billId",billId);
		obj.set(IMAGE_NUMBER,imageNumber);
		obj.set("state",status);
		obj.set("imageseq",seq);
		SaveServiceHelper.save(new DynamicObject[] { obj });

	}

	/**
	 * 调用发票识别接口获取识别结果
	 * @return
	 */
    public  String getImageResult(String imageUrl) throws IOException {
		// An empty recognition URL, meaning no invoiceurl parameter, skips the call and returns
		// "".
		String url = getRecogUrl();
		String result = "";
		if(!url.equals("")){//能获取到识别url的时候表示要识别
			Map<String,String> header = new HashMap<>();
			Map<String,Object> body = new HashMap<>();
			// client_id and uid are fixed numbers; client_secret and accessKeyId come from
			// getParam, which yields "" when the parameter is missing; the header map is sent
			// empty.
			body.put(CLIENT_ID1,200679);
			body.put("client_secret",getParam("invoiceSecretClient"));
			body.put("accessKeyId",getParam("accessKeyId"));
			body.put("uid",10489402);
			body.put("url",imageUrl);//影像在平台的地址
			result = HttpClientUtils.post(url,header,body,CONNECTIONTIMEOUT,READTIMEOUT);
		}
		return result ;
	}
	/**
	 * 获取超时配置
	 * @return
	 */
	public static Map<String,Integer> getHttpOverTimeConfig(){
		// Loads only the connectionTimeout and readTimeout rows, reading each value as an int.
		QFilter buildHttpOverTimeFilter = buildHttpOverTimeFilter();
		DynamicObject[] params = BusinessDataServiceHelper.load(TASK_PARAMCONTROL, "paramname,paramvalue", new QFilter[]{buildHttpOverTimeFilter});
		Map<String, Integer> httpOverTimeConfigMap = new HashMap<>(16);
		for (DynamicObject param : params) {
			httpOverTimeConfigMap.put(param.getString(PARAM_NAME),param.getInt(PARAM_VALUE));
		}
		//避免没有创建时间配置参数
		if(httpOverTimeConfigMap.isEmpty()){
			// Defaults are added only when neither row exists; if just one is configured, the
			// other key is absent from the map.
			httpOverTimeConfigMap.put("connectionTimeout",CONNECTIONTIMEOUT);
			httpOverTimeConfigMap.put("readTimeout",READTIMEOUT);
		}
		return httpOverTimeConfigMap;
	}

	/**
	 * 超时配置过滤条件
	 * @return
	 */
	public static QFilter buildHttpOverTimeFilter(){
		// Matches rows whose paramname is connectionTimeout or readTimeout.
		QFilter connectionTimeoutFilter = new QFilter(PARAM_NAME, QCP.equals,"connectionTimeout");
		QFilter readTimeoutFilter = new QFilter(PARAM_NAME, QCP.equals,"readTimeout");
		return connectionTimeoutFilter.or(readTimeoutFilter);
	}

	/**
	 * 获取发票识别的地址
	 * @return
	 */
	private String getRecogUrl(){
		QFilter filter = new QFilter(PARAM_NAME,QCP.equals,"invoiceurl");
		// Uses the first matching row; "" tells getImageResult not to call recognition.
		DynamicObjectCollection dy = orm.query(TASK_PARAMCONTROL,filter.toArray());
		if(dy.size()>0){
			return dy.get(0).getString(PARAM_VALUE);
		}
		return "";
	}

	private static Map<String,String> getClientParam(){
		String clientId = null;
		String clientSecret = null;
		// Uses an enabled config row (enable = "A"); if none exists a business exception is
		// thrown.
		QFilter filter = new QFilter("enable",QCP.equals,"A");
		DynamicObject dyn = QueryServiceHelper.queryOne("bas_imageconfig", "clientid,clientsecret", filter.toArray());
		if(dyn==null){
			throw new KDBizException(ResManager.loadKDString("影像系统配置未配置","InvoiceUtil_15","bos-image-formplugin"));
		}
        clientId = dyn.getString("clientid");
        clientSecret = dyn.getString("clientsecret");
        // A value of exactly one space is treated as not configured.
        if(clientId.equals(" ")||clientSecret.equals(" ")){
            throw new KDBizException(ResManager.loadKDString("影像系统配置未配置clientId,clientSecret","InvoiceUtil_16","bos-image-formplugin"));
        }
		Map<String,String> map = new HashMap<>();
		map.put(CLIENT_ID, clientId);
		map.put(CLIENT_SECRET, clientSecret);
		return map;
	}

    /**
     * 新增发票维护记录实体单据
     * @param systemorignal
     * @param billid
     * @param invoiceno
     * @param invoicecode
     * @param imagenumber
     * @param errorcode
     * @param pageIndex
     */
    public static boolean saveInvoiceMaintain(String systemorignal, String billid, String invoiceno, String invoicecode, String imagenumber, String errorcode, int pageIndex) {
        try {
            // The timestamp to the millisecond serves as both number and name, so two records
            // created in the same millisecond share a number.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HHmmssSSS");
            Date currentDate = new Date();
            String number = formatter.format(currentDate);
            DynamicObject invoiceMaintain = BusinessDataServiceHelper.newDynamicObject("task_invoicemaintain");
            // billid must parse as a long; a NumberFormatException is caught like any other error
            // and gives false.
            invoiceMaintain.set("billid", Long.parseLong(billid));
            invoiceMaintain.set("imagenumber", imagenumber);
            invoiceMaintain.set("number", number);
            invoiceMaintain.set("name", number);
            invoiceMaintain.set("status", "C");
            invoiceMaintain.set("enable", 1);
            invoiceMaintain.set("createtime", currentDate);
            // pageIndex is stored in failcount, and errorcode fills both errorcode and
            // errordescno.
            invoiceMaintain.set("failcount", pageIndex);
            invoiceMaintain.set("systemorignal", systemorignal);
            invoiceMaintain.set("invoiceno", invoiceno);
            invoiceMaintain.set("invoicecode", invoicecode);
            invoiceMaintain.set("errorcode", errorcode);
            invoiceMaintain.set("errordescno", errorcode);
            invoiceMaintain.set("modifytime", currentDate);
            SaveServiceHelper.save(new DynamicObject[]{invoiceMaintain});
            return true;
        } catch (Exception e) {
            logger.error("kd.ssc.task.util.InvoiceMaintainUtil:新增发票维护记录出错", e);
            return false;
        }
    }

	/**
	 * With no isrecognization row recognition is on; otherwise only the value "1" turns it on.
	 */
	public boolean isRecognizaInvoice(){
		QFilter filter = new QFilter(PARAM_NAME,QCP.equals,"isrecognization");
		DynamicObjectCollection dy = orm.query(TASK_PARAMCONTROL,filter.toArray());
		if(dy.size()==0){//查不到这个配置项，默认是要
			return true;
		}
		return dy.get(0).getString(PARAM_VALUE).equals("1");
	}

	public static String getBillTypeById(String billid){
		QFilter filter = new QFilter(BILL_ID,"=",billid);
		DynamicObject dy = QueryServiceHelper.queryOne("task_billimagemap", BILLTYPE, filter.toArray());
		// A missing row and a null bill type both give a single space, not null.
		String sscBillTypeId = dy == null ? null : dy.getString(BILLTYPE);
		if(sscBillTypeId==null){
			return " ";
		}
		return sscBillTypeId;
	}

	/**
	 * Builds a light client on the shared pool with per-call connect and read timeouts in
	 * milliseconds.
	 */
	public static CloseableHttpClient createHttpClient(int connectionTimeout,int readTimeout) {
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(connectionTimeout)//设置连接超时时间
				.setSocketTimeout(readTimeout) // 设置等待数据超时时间
				.build();
		return HttpClients.custom() //自定义建立客户端连接
				.setConnectionManager(poolingHttpClientConnectionManager)
				.setDefaultRequestConfig(requestConfig)
				.build();
	}

	/**
	 * Returns "" when the parameter row is missing; the query uses the shared ORM.
	 */
	public static String getParam(String key) {
		String result = "";
		QFilter filter = new QFilter(PARAM_NAME,QCP.equals,key);
		DynamicObject param = orm.queryOne(TASK_PARAMCONTROL, filter.toArray());
		if(param!=null){
			result = param.getString(PARAM_VALUE);
		}
		return result;
	}
}
