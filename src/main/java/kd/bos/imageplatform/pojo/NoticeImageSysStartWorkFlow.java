/*
 * A request to start the image workflow for a bill, holding org id, bill number, user id, user
 * name and bill type. All of these are strings that start empty and are only stored and returned,
 * with no checks.
 */
package kd.bos.imageplatform.pojo;

/** 通知影像系统启动影像流程 **/
public class NoticeImageSysStartWorkFlow extends NoticeImageSysBaseInfo {
	private String orgId = "";
	private String billNumber = "";
	private String userId = "";
	private String username = "";
	private String billtype = "";

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}
}
