/*
 * Holds the fields of a rescan request (service id, barcode, user account, remark and scan type)
 * as an implementation of the library's Service type. All are Strings that stay null until their
 * setters are called, and nothing is checked.
 */
package kd.bos.imageplatform.pojo;

import com.siit.image.wscommon.obj.base.Service;

public class Service_Rescan implements Service{
	private String serviceid;
	private String barcode;
	private String useraccount;
	private String remark;
	private String scantype;
	
	public String getScantype() {
		return scantype;
	}
	public void setScantype(String scantype) {
		this.scantype = scantype;
	}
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
	public String getUseraccount() {
		return useraccount;
	}
	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

}
