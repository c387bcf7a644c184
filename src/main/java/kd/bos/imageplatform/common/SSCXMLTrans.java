package kd.bos.imageplatform.common;

import java.util.Iterator;

import kd.bos.imageplatform.pojo.BaseBillInfo;
import kd.bos.imageplatform.pojo.BaseImageList;

public class SSCXMLTrans extends ISSCXMLTrans{
	
	public BaseImageList parseXml(String inputXml, Class clazz) {
		BaseImageList list = Dom4jUtil.getImageList(inputXml, clazz);
		return list;
	}



	public String buildContent(BaseImageList baseImageList) {
		
		StringBuilder content=new StringBuilder();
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
				BaseBillInfo billInfo=(BaseBillInfo)iter.next();
				content.append("<Bill ");
				content.append(" BillNumber=").append(billInfo.getNumber());
				content.append(" BillCause=").append(billInfo.getCause());
				content.append(" BillAmount=").append(billInfo.getAmount());
				content.append(" BillImageMark=").append(billInfo.getImageMark());
				content.append(" />");
			}
		}
		return content.toString();
	}


}
