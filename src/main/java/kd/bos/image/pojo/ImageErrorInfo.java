/*
 * Mutable record of one image error, holding ids, the creator, the bill, a timestamp, the error
 * text, the operation and retry details, with a getter and setter per field and a toString that
 * prints every field on one line.
 */
package kd.bos.image.pojo;

import java.util.Date;

public class ImageErrorInfo {
	private long id;
	private String imageNumber;
	private String creator;
	/**
	 * Held as a String, unlike the long id above, so bill ids are carried as text here.
	 */
	private String billid;
	/**
	 * The getter returns this same Date reference, so a caller that changes the returned Date
	 * changes this record too.
	 */
	private Date createtime;
	private String errorinfo;
	private String operation;
	/**
	 * Defaults to 0 until set.
	 */
	private int retrycount;
	private String retryresult;
	private String imageId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getImageNumber() {
		return imageNumber;
	}

	public void setImageNumber(String imageNumber) {
		this.imageNumber = imageNumber;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getErrorinfo() {
		return errorinfo;
	}

	public void setErrorinfo(String errorinfo) {
		this.errorinfo = errorinfo;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public int getRetrycount() {
		return retrycount;
	}

	public void setRetrycount(int retrycount) {
		this.retrycount = retrycount;
	}

	public String getRetryresult() {
		return retryresult;
	}

	public void setRetryresult(String retryresult) {
		this.retryresult = retryresult;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes, so a null prints as 'null'. createtime uses
		// Date.toString, or plain null when unset.
		return "ImageErrorInfo{" +
				"id=" + id +
				", imageNumber='" + imageNumber + '\'' +
				", creator='" + creator + '\'' +
				", billid='" + billid + '\'' +
				", createtime=" + createtime +
				", errorinfo='" + errorinfo + '\'' +
				", operation='" + operation + '\'' +
				", retrycount=" + retrycount +
				", retryresult='" + retryresult + '\'' +
				", imageId='" + imageId + '\'' +
				'}';
	}
}
