/*
 * The fields of a start-workflow call, as a Service: service id, barcode, branch code, user name
 * and account, bill date, bill code and bill type. All are strings that start as null, and the
 * setters make no checks.
 */
package kd.bos.imageplatform.pojo;

import com.siit.image.wscommon.obj.base.Service;

public class Service_StartWorkFlow implements Service{
	private String serviceid;
	private String barcode;
	private String branchcode;
	private String username;
	private String useraccount;
	/**
	 * The bill date is kept as text, so its format is whatever the caller sets; nothing here
	 * parses or checks it.
	 */
	private String billdate;
	private String billcode;
	private String billtype;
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
	public String getBranchcode() {
		return branchcode;
	}
	public void setBranchcode(String branchcode) {
		this.branchcode = branchcode;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUseraccount() {
		return useraccount;
	}
	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}
	public String getBilldate() {
		return billdate;
	}
	public void setBilldate(String billdate) {
		this.billdate = billdate;
	}
	public String getBillcode() {
		return billcode;
	}
	public void setBillcode(String billcode) {
		this.billcode = billcode;
	}
	public String getBilltype() {
		return billtype;
	}
	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

}
