/*
 * Wraps a subclass-built XML body in a fixed UTF-8 declaration and an ImageList root element. Each
 * of the three final builders uses the same order: header, then body, then closing tag. The body
 * comes from abstract buildContent or buildBillContent, or from each return code's toString for
 * status lists, so subclasses only supply parsing and fragment output.
 */
package kd.bos.imageplatform.common;

import java.util.List;

import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.imageplatform.pojo.ImageReturnCode;

public abstract class ISSCXMLTrans {


	public ISSCXMLTrans() {

	}

	public abstract BaseImageList parseXml(String inputXml, Class clazz);
	



	public abstract String buildContent(BaseImageList baseImageList);
	
	public abstract String buildBillContent(BaseImageList baseImageList);
	
	
	
	public final String bulidXml(BaseImageList baseImageList) {
		
		StringBuilder build=new StringBuilder();
		build.append(buildTop());
		build.append(buildContent(baseImageList));
		build.append(buildBottom());
		
		return build.toString();
	}
	
	
	public final String bulidBillXml(BaseImageList baseImageList) {
		
		StringBuilder build=new StringBuilder();
		build.append(buildTop());
		build.append(buildBillContent(baseImageList));
		build.append(buildBottom());
		
		return build.toString();
	}
	
	private String buildTop() {

		
		return  "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ImageList>";
	}
	
	
	
	
	public final String bulidStatusXml(List<ImageReturnCode> imageReturnCodes) {
		
		StringBuilder build=new StringBuilder();
		build.append(buildTop());
		for (ImageReturnCode imageReturnCode : imageReturnCodes) {
			// Each code is appended through its toString, so that method has to produce a
			// well-formed fragment; an empty list yields only the bare root element.
			build.append(imageReturnCode);
			
		}
		
		build.append(buildBottom());
		
		return build.toString();
	}
	
	
	private String buildBottom() {

		
		return  "</ImageList>";
	}
}
