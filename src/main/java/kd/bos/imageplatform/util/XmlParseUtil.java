/*
 * Flattens XML into maps from leaf-element name to trimmed text, using a per-thread map that the
 * recursive getCode fills. getResultMsg parses twice: it reads each leaf of the outer document as
 * an XML document in its own right. It then copies the collected values into a ResultMsg.
 * getWSContext does a single parse into an EAS login context. Both entry methods install a new
 * thread-local map before parsing and remove it afterwards, and getCode depends on that order.
 */
package kd.bos.imageplatform.util;

import com.siit.image.wscommon.tools.ResultMsg;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlParseUtil {

	/**
	 * Shared by every getCode call on the same thread; getCode has no map to write into unless an
	 * entry method has set this first.
	 */
	private static ThreadLocal<Map<String, String>> localMap = new ThreadLocal<>();


	public static ResultMsg getResultMsg(String xml) throws DocumentException {
		localMap.set(new HashMap<String, String>(16));
		ResultMsg resultMsg = new ResultMsg();
		Map<String,String> map = new HashMap<>();
		Document document = parseText(xml);
		Element rootElement = document.getRootElement();
		// Copied because the inner getCode calls below add entries to the same thread-local map,
		// which must not change while it is iterated.
		Map<String, String> code = new HashMap<>(getCode(rootElement ));
		for (Map.Entry<String, String> e:code.entrySet()) {
			// Each outer leaf's text must itself be XML; for example, text
			// <a><success>true</success></a> adds success=true, while plain text throws
			// DocumentException.
			document = parseText(e.getValue());
			// map is the thread-local map itself, so it holds outer and inner leaves alike. Names
			// repeated across entries keep the last value put, in HashMap order.
			map = getCode( document .getRootElement());

		}

		resultMsg.setResult(map.get("result"));
		resultMsg.setServiceid(map.get("serviceid"));
		resultMsg.setSuccess(map.get("success"));
		resultMsg.setErrormsg(map.get("errormsg"));
		localMap.remove();
		return resultMsg;
	}


	/**
	 * Walks the tree depth-first, recursing into elements that have children and recording only
	 * leaves. A repeated name keeps its last value; for example, <a><b><c>1</c></b><c>2</c></a>
	 * ends with c=2.
	 */
	public static Map<String, String>  getCode(Element root) {
		Map<String, String> local = localMap.get();
		List<Element> elements = root.elements();

		if(elements != null) {

			for (Element e:elements) {
				if(e.elements().size()>0){

					getCode(e);
				}
				if(e.elements().size()==0){
					local.put(e.getName(),e.getTextTrim());
				}
			}
		}
		return local;
	}

	public static EASLoginProxyServiceStub.WSContext getWSContext(String xml) throws DocumentException {
		EASLoginProxyServiceStub.WSContext wsc = new EASLoginProxyServiceStub.WSContext();
		localMap.set(new HashMap<String, String>(16));

		Document document = parseText(xml);
		Element rootElement = document.getRootElement();
		// Lookups are case-sensitive, so the XML must use exactly these element names.
		Map<String, String> code = getCode(rootElement );

		wsc.setUserName(code.get("userName"));
		wsc.setPassword(code.get("password"));
		wsc.setSlnName(code.get("slnName"));
		wsc.setDcName(code.get("dcName"));
		wsc.setSessionId(code.get("sessionId"));
		localMap.remove();
		return wsc;
	}

	//解析XML时不加载外部实体和外部DTD
	private static Document parseText(String xml) throws DocumentException {
		// A setFeature failure is rethrown as DocumentException, so callers handle a single
		// checked exception type.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(xml));
	}
}
