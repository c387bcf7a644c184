/*
 * Talks to an EAS server over SOAP in two ways: through Axis Call objects built by reflection, and
 * through hand-built XML envelopes posted with Apache HttpClient. callMethodForEASLogin posts a
 * login envelope and parses the reply into a WSContext. The other calls reuse that context's
 * session id, either as a SessionId SOAP header in callMethodForEasService or as a JSESSIONID
 * cookie in sendHttpsRequestByPost2 and ImageReady. Instances hold no state, so each method can be
 * called on a fresh object from getInstance.
 */
package kd.bos.imageplatform.service;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.image.util.ImageParamsUtils;
import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.imageplatform.util.XmlParseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class EasWebServiceClient {

    private static final Log log = LogFactory.getLog(EasWebServiceClient.class);
    public  static  final String symbol="EAS";

    /**
     * Local name of the SOAP header element that carries the EAS session id; its namespace comes
     * from the EASWLOGIN parameter.
     */
    private static final String SESSION_ID = "SessionId";
    /**
     * Axis call timeout in milliseconds (50 s), kept boxed because setTimeout is looked up below
     * with an Integer parameter.
     */
    private static final Integer TIME_OUT = 50000;

	/**
	 * Connect timeout of 5 s and read timeout of 30 s for the HttpClient posts; the Axis path uses
	 * TIME_OUT instead.
	 */
	private static final int CONNECTIONTIMEOUT = 5 * 1000;
	private static final int READTIMEOUT = 30 * 1000;

    /**
     * 每次调用都创建新的实例
     */
    public static EasWebServiceClient getInstance() {
        return new EasWebServiceClient();
    }



    /**
     * @param params    请求参数
     * @param namespaceURI url
     * @param methodName    :调用方法的方法名
     * @param sessionId     EAS登录会话ID
     * @return java.lang.Object
     * @Description 此方法通过反射调用axis Call，按方法名请求EAS服务
     */
    public <T> T callMethodForEasService(
            Object params[], String namespaceURI, String methodName, String sessionId) throws Exception {
        log.info("请求方法:"  + methodName  + ";请求参数params:" + Arrays.toString(params));

        // 新生成service实例
        Class<?> clazzService = Class.forName("org.apache.axis.client.Service");

        // 新生成call的实例
        Class<?> clazz = Class.forName("org.apache.axis.client.Call");

        // 新生成call对象
        Object obj = clazz.getConstructor(clazzService).newInstance(clazzService.newInstance());

        // 生成header参数,在头部增加SessionId
        Class<?> element = Class.forName("org.apache.axis.message.SOAPHeaderElement");
        Constructor<?> constructor = element.getConstructor(String.class, String.class, Object.class);
        // The header namespace is the EASWLOGIN value, the same one bound to the log prefix in the
        // login envelope.
        Object soapHeaderElement = constructor.newInstance(ImageParamsUtils.getValue("EASWLOGIN"), SESSION_ID, sessionId);

        Method m = clazz.getMethod("setOperationName", String.class);
        m.invoke(obj, methodName);

        m = clazz.getMethod("setTargetEndpointAddress", String.class);
        m.invoke(obj, namespaceURI);

        m = clazz.getMethod("addHeader", element);
        m.invoke(obj, soapHeaderElement);

        m = clazz.getMethod("setMaintainSession", boolean.class);
        m.invoke(obj, Boolean.TRUE);

        m = clazz.getMethod("setTimeout", Integer.class);
        m.invoke(obj, TIME_OUT);

        // 调用invoke方法，执行操作 可变可变长参数需要再次包装，不然会报解析参数问题
        m = clazz.getMethod("invoke", Object[].class);
        Object result;
        try {
            // With params = {"abc"}, passing params unwrapped would make Method.invoke treat "abc"
            // as the sole argument of invoke(Object[]) and fail with IllegalArgumentException;
            // wrapped, Call.invoke receives the whole array {"abc"}.
            result = m.invoke(obj, new Object[]{params});
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the Axis exception itself; a cause
            // that is an Error is not unwrapped, and the InvocationTargetException is rethrown as
            // is.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }

        log.info("调用EAS接口" + methodName + "返回结果：" + result);

        // Unchecked cast: the type is checked only where the caller assigns the result, so a
        // String target with a non-String reply fails with ClassCastException in the caller.
        return (T) result;
    }

    /**
     * Reads the login settings from EASConfig and sends a SOAP login with authPattern BaseDB to
     * the EASLogin endpoint on the configured host and port. The reply is parsed with
     * XmlParseUtil; null is returned when the reply body is null or empty, while transport errors
     * propagate from sendHttpsRequestByPost.
     */
    public EASLoginProxyServiceStub.WSContext callMethodForEASLogin() throws Exception{
        EASConfig eas = EASConfig.getConfig();
        String userName = eas.getUserName();
        String password = eas.getPassword();
        String slnName = eas.getSolution();
        String dcName = eas.getDataCenter();
        String language = eas.getLanguage();
        int dbType =eas.getDbType();
        EASLoginProxyServiceStub.WSContext result =null;
        String url="http://" + eas.getIP()+ ":" + eas.getPort() + "/ormrpc/services/EASLogin?wsdl";
        // The xsi, xsd, soapenv and log namespace URIs come from ImageParamsUtils, and a trailing
        // slash is appended here to the EASSCEN and EASXEND values.
        String xml = "<soapenv:Envelope xmlns:xsi=\"" + ImageParamsUtils.getValue("EASXMLSI") + "\" xmlns:xsd=\""
                + ImageParamsUtils.getValue("EASXMLSA") + "\" xmlns:soapenv=\"" + ImageParamsUtils.getValue("EASSCEN") + "/\" xmlns:log=\""
                + ImageParamsUtils.getValue("EASWLOGIN") + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <log:login soapenv:encodingStyle=\"" + ImageParamsUtils.getValue("EASXEND") + "/\">\n" +
                "         <userName xsi:type=\"xsd:string\">"+ userName +"</userName>\n" +
                "         <password xsi:type=\"xsd:string\">"+ password +"</password>\n" +
                "         <slnName xsi:type=\"xsd:string\">"+slnName +"</slnName>\n" +
                "         <dcName xsi:type=\"xsd:string\">" + dcName + "</dcName>\n" +
                "         <language xsi:type=\"xsd:string\">" + language + "</language>\n" +
                "         <dbType xsi:type=\"xsd:int\">" + dbType + "</dbType>\n" +
                "         <authPattern xsi:type=\"xsd:string\">BaseDB</authPattern>\n" +
                "      </log:login>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        String rspXml = sendHttpsRequestByPost(url,xml);
        if (rspXml != null && !rspXml.isEmpty()) {
            result = XmlParseUtil.getWSContext(rspXml);
        }

        return result;
    }

    /**
     * Posts the XML as application/soap+xml with an empty SOAPAction header and returns the body
     * decoded as UTF-8, or null when the response has no entity. The scheme is whatever url
     * carries; from callMethodForEASLogin it is plain http. Failures are logged and rethrown, and
     * the response is closed in finally, where a close failure is only logged.
     */
    public final String sendHttpsRequestByPost(String url,String xml) throws Exception {

        String responseContent = null;

        CloseableHttpResponse response = null;

        CloseableHttpClient httpClient = null;
        try {
        	httpClient = InvoiceUtil.createHttpClient(CONNECTIONTIMEOUT, READTIMEOUT);
            HttpPost httpPost = new HttpPost(url);
            StringEntity se = new StringEntity(xml, ContentType.APPLICATION_SOAP_XML);
            httpPost.addHeader("SOAPAction","");
            httpPost.setEntity(se);
            response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                responseContent = EntityUtils.toString(entity, "UTF-8");
            }

        } catch (Exception e) {

            log.error("发送HTTP POST出错：" + e.getMessage(), e);

            throw e;

        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error("关闭连接报错"+e.getMessage(), e);
                }
            }
        }
        return responseContent;
    }

    /**
     * Same request as sendHttpsRequestByPost plus a Cookie header JSESSIONID=sessionId, which
     * carries the EAS login session as a cookie rather than as a SOAP header.
     */
    public final String sendHttpsRequestByPost2(String url,String xml,String sessionId) throws Exception {

        String responseContent = null;

        CloseableHttpResponse response = null;

        CloseableHttpClient httpClient = null;

        try {
        	httpClient = InvoiceUtil.createHttpClient(CONNECTIONTIMEOUT, READTIMEOUT);

            HttpPost httpPost = new HttpPost(url);

            StringEntity se = new StringEntity(xml, ContentType.APPLICATION_SOAP_XML);
            httpPost.addHeader("SOAPAction","");
            httpPost.addHeader("Cookie","JSESSIONID=" + sessionId);
            httpPost.setEntity(se);

            response = httpClient.execute(httpPost);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                responseContent = EntityUtils.toString(entity, "UTF-8");
            }

        } catch (Exception e) {

            log.error("发送HTTP POST出错：" + e.getMessage(), e);

            throw e;

        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {

                    log.error("关闭连接报错"+e.getMessage(), e);

                }
            }

        }

        return responseContent;
    }

/*****************************************************影像接口调用**********************************************************/
    /**
     * 通知eas 已影像就绪
     *
     * @param body
     * @return
     * @throws Exception
     */
    public String ImageReady(Object body[], String url, String sessionId) throws Exception {
        // Only body[0] is sent, as arg0. String.valueOf turns a null element into the text null,
        // an empty array throws ArrayIndexOutOfBoundsException, and escapeXml10 keeps characters
        // such as < and & from breaking the envelope.
        String result = "";
        String xml = "<soapenv:Envelope " +
                "xmlns:soapenv=\""+ ImageParamsUtils.getValue("EASSCEN")+"/\" " +
                "xmlns:xsd=\""+ImageParamsUtils.getValue("EASXMLSA")+"\" " +
                "xmlns:xsi=\""+ImageParamsUtils.getValue("EASXMLSI")+"\">" +
                "<soapenv:Body>" +
                "<imageReady soapenv:encodingStyle=\""+ImageParamsUtils.getValue("EASXEND")+"/\">" +
                "<arg0 xsi:type=\"xsd:string\">" + StringEscapeUtils.escapeXml10(String.valueOf(body[0])) + "</arg0>" +
                "</imageReady>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";
        // The session id travels as a cookie, the url is used as given, and the raw response XML
        // is returned unparsed.
        result = sendHttpsRequestByPost2(url,xml, sessionId);
        log.info("登录EAS返回结果：" + result);
        return result;
    }

}
