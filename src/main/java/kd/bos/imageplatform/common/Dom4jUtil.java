/*
 * Parses an XML string with the SAXReaderUtil reader and maps elements to image beans through
 * XmlUtil.fromXmlToBean. getImageInfo maps the root element to one BaseImageInfo, while
 * getImageList maps each "Image" child of the root to an instance of the given class and collects
 * them in a new BaseImageList. Any exception is logged and swallowed, so getImageInfo then returns
 * null and getImageList returns whatever it collected before the failure, possibly nothing.
 */
package kd.bos.imageplatform.common;

import java.io.StringReader;
import java.util.Iterator;

import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class Dom4jUtil {
	
	private static Log log = LogFactory.getLog(Dom4jUtil.class);

	
	public static BaseImageInfo getImageInfo(String xml) {
		BaseImageInfo imageInfo =null;
		InputSource in = new InputSource(new StringReader(xml));
	    in.setEncoding("UTF-8");
		try {
			SAXReader reader = SAXReaderUtil.getSAXReader();

			Document document = reader.read(in);
			Element root = document.getRootElement();
			imageInfo  =  (BaseImageInfo) XmlUtil.fromXmlToBean(root,BaseImageInfo.class);
		} catch (Exception e) {
			log.error(e);
		}
		
		return imageInfo;
	}

	public static BaseImageList getImageList(String xml, Class clazz) {


		BaseImageList list = new BaseImageList();
		try {
			Document doc = SAXReaderUtil.parseText(xml);
			Element rootElt = doc.getRootElement();
			rootElt.elementTextTrim("desc");
			Iterator<Element> it = rootElt.elementIterator("Image");

			while (it.hasNext()) {
				Element elementGroupService = it.next();

				// clazz must be BaseImageInfo or a subclass; otherwise the cast throws, the catch
				// logs it, and the loop stops at the first element.
				BaseImageInfo baseBean = (BaseImageInfo) XmlUtil.fromXmlToBean(elementGroupService, clazz);
				list.addImageList(baseBean);

			}
		} catch (Exception e) {
			log.error(e);
		}
		
		return list;
	}
}
