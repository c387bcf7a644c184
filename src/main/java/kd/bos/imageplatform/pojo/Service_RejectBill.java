/*
 * The fields of a reject-bill call, as a Service: service id, barcode, type, user account and
 * name, remark, bill type and operation type. Every field starts as null and is stored and
 * returned unchanged, so any setter a caller skips leaves that field null in the Service it hands
 * on.
 */
package kd.bos.imageplatform.pojo;

import com.siit.image.wscommon.obj.base.Service;

public class Service_RejectBill implements Service{
	private String serviceid;
	private String barcode;
	private String type;
	private String useraccount;
	private String username;
	private String remark;
	private String billtype;
	/**
	 * optype is a field separate from type, and this class fixes no set of values for either.
	 */
	private String optype;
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
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getBilltype() {
		return billtype;
	}
	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}
	public String getOptype() {
		return optype;
	}
	public void setOptype(String optype) {
		this.optype = optype;
	}

}
