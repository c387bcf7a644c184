package kd.bos.imageplatform.service;

import java.util.Arrays;

import javax.xml.namespace.QName;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;

/**
 * 使用 RPC 的调用方式，调用 eas Axis2WebService； 假如有 wsdl 地址 + Namespace + 方法名
 * +方法入参列表 + 数据类型://
 * 
 * 	@Param	url	wsdl 地址，假如 wsdl 地址为：
 *                                   	 base_url + "?wsdl" 那么 url 的值为：base_url
 *          params	假如某个特定方法的入参列表为 String a，String b 那么 params 为new Object[]{a,b};
 *           namespaceURI	命名空间
 *           localPart	方法名
 *           t	数据类型
 */
public class Axis2RpcCallInterface {
	
	private static final Log log = LogFactory.getLog(Axis2RpcCallInterface.class);

	@SuppressWarnings("static-access")
	public static <T> T invoke(String url, Object[] params, String namespaceURI, String localPart,
							Class<T> t,String sessionId) throws AxisFault {

		RPCServiceClient serviceClient = new RPCServiceClient();
		Options options = serviceClient.getOptions();

		// 指定调用WebService的URL
		EndpointReference er = new EndpointReference(url);
		options.setTo(er);
		// The value is 60000 milliseconds, which is 60 seconds.
		options.setProperty("CONNECTION_TIMEOUT", 60000);

		Class[] returnTypes = new Class[] { t };
		QName qname = new QName(namespaceURI, localPart);
		// A null or empty sessionId sends no session header.
		if(!StringUtils.isEmpty(sessionId)) {
			serviceClient.addHeader(HeaderOMElement.createHeaderOMElement(sessionId));
		}

		try {
			// invokeBlocking returns one deserialized value per entry in returnTypes, so index 0
			// is the single result of type t; the cast to T is unchecked.
			return (T) serviceClient.invokeBlocking(qname, params, returnTypes)[0];
		} finally {
			// Runs in finally so the transport is released even when the call throws AxisFault.
			// Each call builds its own client, so nothing is reused afterwards.
			serviceClient.cleanupTransport();
			serviceClient.cleanup();
		}

	}

	/**
	 * 使用 RPC 的调用方式，调用 eas Axis2WebService； 假如有 wsdl 地址 + Namespace + 方法名
	 * +方法入参列表://
	 * 
	 * @param url
	 *            wsdl 地址，假如 wsdl 地址为： base_url + "?wsdl" 那么 url 的值为：base_url
	 * @param params
	 *            假如某个特定方法的入参列表为 String a，String b 那么 params 为new Object[]{a,b}; 
	 * @param namespaceURI
	 *            命名空间
	 * @param localPart
	 *            方法名
	 * @param sessionId
	 *            会话 id
	 * @throws AxisFault
	 */
	@SuppressWarnings("static-access")
	public static void invoke(String url, Object[] params, String namespaceURI, String localPart,
							  String sessionId) throws AxisFault {
		log.info(String.format("发起调用的参数：url: %s ,params: %s", url, Arrays.toString(params)));
		RPCServiceClient serviceClient = new RPCServiceClient();
		Options options = serviceClient.getOptions();
		// 指定调用WebService的URL
		EndpointReference er = new EndpointReference(url);
		options.setTo(er);
		options.setProperty("CONNECTION_TIMEOUT", 60000);

		QName qname = new QName(namespaceURI, localPart);

		if(!StringUtils.isEmpty(sessionId)) {
			serviceClient.addHeader(HeaderOMElement.createHeaderOMElement(sessionId));
		}
		try {
			// invokeRobust waits for the reply but returns no value; a server fault still surfaces
			// as AxisFault.
			serviceClient.invokeRobust(qname, params);
		} finally {
			serviceClient.cleanupTransport();
			serviceClient.cleanup();
		}

	}
}
