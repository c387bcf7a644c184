/*
 * Plain holder passed to ImageService.discardImage that names the image number, acting user, org
 * and bill as strings; it has no logic, and all fields start null.
 */
package kd.bos.image.pojo;

/** 通知影像服务的影像信息（废弃影像） */
public class NoticeImageInfo {
	private String imageNo;
	private String userId;
	private String orgId;
	private String billId;

	public String getImageNo() { return imageNo; }

	public void setImageNo(String imageNo) { this.imageNo = imageNo; }

	public String getUserId() { return userId; }

	public void setUserId(String userId) { this.userId = userId; }

	public String getOrgId() { return orgId; }

	public void setOrgId(String orgId) { this.orgId = orgId; }

	public String getBillId() { return billId; }

	public void setBillId(String billId) { this.billId = billId; }
}
