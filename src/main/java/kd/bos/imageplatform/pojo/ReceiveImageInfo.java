/*
 * Holds image data received back from scanning: image and bill numbers, scan centre, return
 * category, page count, and the scan client, time and user, each read and written through a plain
 * accessor with no checks.
 */
package kd.bos.imageplatform.pojo;

public class ReceiveImageInfo extends BaseImageInfo{
	private String imageNo = "";
	private String billNo = "";
	/**
	 * Unlike the other text fields, these three scan fields have no initial value, so their
	 * getters return null until set.
	 */
	private String scanClientIP;// 扫描客户端IP
	private String scanTime;//扫描日期
	private String scanUserID;//扫描人
	
	/**
	 * The image and bill number overrides keep their values in this class's own fields, which
	 * start as empty strings.
	 */
	@Override
	public String getImageNo() {
		return imageNo;
	}
	@Override
	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}
	@Override
	public String getBillNo() {
		return billNo;
	}
	@Override
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	private String sscUnit = "";//扫描中心
	private String resCanType = "";//回传类别
	private int pageCount = 0;//页数
	
	public String getResCanType() {
		return resCanType;
	}

	public void setResCanType(String resCanType) {
		this.resCanType = resCanType;
	}

	public String getSscUnit() {
		return sscUnit;
	}

	public void setSscUnit(String sscUnit) {
		this.sscUnit = sscUnit;
	}

	public String getScanClientIP() {
		return scanClientIP;
	}

	public void setScanClientIP(String scanClientIP) {
		this.scanClientIP = scanClientIP;
	}

	public String getScanTime() {
		return scanTime;
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	public String getScanUserID() {
		return scanUserID;
	}

	public void setScanUserID(String scanUserID) {
		this.scanUserID = scanUserID;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

}
