/*
 * Supplies the concrete parsing and body-building steps that the base class's XML builders call.
 * Parsing is delegated to Dom4jUtil. buildContent concatenates each list item's toString, while
 * buildBillContent renders each item as a self-closing Bill element with four escaped attributes.
 */
package kd.bos.imageplatform.common;

import java.util.Iterator;

import kd.bos.imageplatform.pojo.BaseBillInfo;
import kd.bos.imageplatform.pojo.BaseImageList;

import org.apache.commons.lang3.StringEscapeUtils;

public class SSCXMLTrans extends ISSCXMLTrans{
	
	public BaseImageList parseXml(String inputXml, Class clazz) {
		return Dom4jUtil.getImageList(inputXml, clazz);
	}



	public String buildContent(BaseImageList baseImageList) {
		
		StringBuilder content=new StringBuilder();
		// An empty list returns an empty string, so the wrapped result is just the root element.
		if(baseImageList.getImageList().size()>0) {
			
			Iterator iter=baseImageList.getImageList().iterator();
			while(iter.hasNext()) {
				content.append(iter.next());
			}
		}
		
		return content.toString();
	}

	@Override
	public String buildBillContent(BaseImageList baseImageList) {
		StringBuilder content = new StringBuilder();
		if(baseImageList.getImageList().size()>0) {
			
			Iterator iter=baseImageList.getImageList().iterator();
			while(iter.hasNext()) {
				// Every item must be a BaseBillInfo, otherwise this cast throws
				// ClassCastException.
				BaseBillInfo billInfo=(BaseBillInfo)iter.next();
				content.append("<Bill ");
				// escapeXml10 turns quotes, ampersands and angle brackets into entities, so a
				// value such as a"b cannot end the attribute early.
				content.append(" BillNumber=\"").append(StringEscapeUtils.escapeXml10(billInfo.getNumber())).append('"');
				content.append(" BillCause=\"").append(StringEscapeUtils.escapeXml10(billInfo.getCause())).append('"');
				content.append(" BillAmount=\"").append(StringEscapeUtils.escapeXml10(billInfo.getAmount())).append('"');
				content.append(" BillImageMark=\"").append(StringEscapeUtils.escapeXml10(billInfo.getImageMark())).append('"');
				content.append(" />");
			}
		}
		return content.toString();
	}


}
