/*
 * Serves as both request and reply for ImageService.viewPhoto(ViewImageVo): the caller fills the
 * bill, image system, user and mobile flag, and the answer comes back in url, message and type on
 * the same kind of object.
 */
package kd.bos.image.pojo;

/** 查看影像的请求与结果：单据、用户、终端，返回影像地址或提示信息 */
public class ViewImageVo {
	private String billId;
	private String billtype;
	private String imageSys;
	private String userId;
	private String userName;
	/**
	 * Primitive, so it reads false until set.
	 */
	private boolean mobile;
	private String type;
	private String message;
	private String url;
	/**
	 * The image number is carried alongside the bill identity; nothing here fills one from the
	 * other.
	 */
	private String imageNo;

	public String getBillId() { return billId; }

	public void setBillId(String billId) { this.billId = billId; }

	public String getBilltype() { return billtype; }

	public void setBilltype(String billtype) { this.billtype = billtype; }

	public String getImageSys() { return imageSys; }

	public void setImageSys(String imageSys) { this.imageSys = imageSys; }

	public String getUserId() { return userId; }

	public void setUserId(String userId) { this.userId = userId; }

	public String getUserName() { return userName; }

	public void setUserName(String userName) { this.userName = userName; }

	public boolean isMobile() { return mobile; }

	public void setMobile(boolean mobile) { this.mobile = mobile; }

	public String getType() { return type; }

	public void setType(String type) { this.type = type; }

	public String getMessage() { return message; }

	public void setMessage(String message) { this.message = message; }

	public String getUrl() { return url; }

	public void setUrl(String url) { this.url = url; }

	public String getImageNo() { return imageNo; }

	public void setImageNo(String imageNo) { this.imageNo = imageNo; }
}
