/*
 * The fields of an image-state notice: image number, integer state, scanning user, message and
 * scan type, read and written through plain accessors.
 */
package kd.bos.imageplatform.pojo;

/** 影像系统推送的影像状态：影像编号、状态、扫描人、说明、扫描类型（XML属性名即字段名） */
public class ImageStateParamInfo extends BaseImageInfo {
	private String imageNo = "";
	private int state;
	/**
	 * Unlike imageNo, the fields scanUserID, message and sscType start as null, and state starts
	 * as 0.
	 */
	private String scanUserID;
	private String message;
	private String sscType;

	/**
	 * These overrides read and write this class's own imageNo field, not whatever BaseImageInfo's
	 * versions keep.
	 */
	@Override
	public String getImageNo() {
		return imageNo;
	}

	@Override
	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getScanUserID() {
		return scanUserID;
	}

	public void setScanUserID(String scanUserID) {
		this.scanUserID = scanUserID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSscType() {
		return sscType;
	}

	public void setSscType(String sscType) {
		this.sscType = sscType;
	}
}
