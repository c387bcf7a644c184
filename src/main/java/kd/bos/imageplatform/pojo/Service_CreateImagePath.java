/*
 * The fields of a create-image-path call, as a Service: service id, barcode, type, user account
 * and evaluation. Unlike the pojo classes above, which default to empty strings, every field here
 * starts as null. The setters store whatever they are given.
 */
package kd.bos.imageplatform.pojo;

import com.siit.image.wscommon.obj.base.Service;

public class Service_CreateImagePath implements Service{
	private String serviceid;
	private String barcode;
	private String type;
	private String useraccount;
	private String evaluation;
	public String getServiceid() {
		return serviceid;
	}
	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUseraccount() {
		return useraccount;
	}
	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}
	public String getEvaluation() {
		return evaluation;
	}
	public void setEvaluation(String evaluation) {
		this.evaluation = evaluation;
	}

}
