/*
 * Holds one record tying a bill to an image as a plain serializable bean: each private field is
 * read and written only through its own getter and setter, with no validation, defaults or derived
 * values. Every field stays null until its setter is called, and callers fill and read the record
 * field by field in any order.
 */
package kd.bos.imageplatform.util;

import java.io.Serializable;

public class BillImageMapInfo implements Serializable {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = -2456291847885316738L;

	/**
	 * The id is a boxed Long, so getId returns null until setId is called, and unboxing that null
	 * to a long throws.
	 */
	private Long id;
	
	private String easID;
	
	private String creatorID;
	
	/**
	 * Creation, modification and scan times are kept as Strings; nothing here enforces a format,
	 * so parsing or ordering them depends on what the writer supplied.
	 */
	private String createTime;
	
	private String modifierID;
	
	private String modifyTime;
	
	private String sscID;
	
	private String billID;
	
	private String imageNumber;

	private String imageUrl;
	
	/**
	 * setImageState accepts any string; nothing here checks it against a fixed set of codes.
	 */
	private String imageState;

	
	private String sscUnitID;

	/**
	 * The client IP is stored as an unchecked String.
	 */
	private String scanClientIP;
	
	private String scanTime;
	
	private String scanUserID;
	
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEasID() {
		return easID;
	}

	public void setEasID(String easID) {
		this.easID = easID;
	}

	public String getCreatorID() {
		return creatorID;
	}

	public void setCreatorID(String creatorID) {
		this.creatorID = creatorID;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getModifierID() {
		return modifierID;
	}

	public void setModifierID(String modifierID) {
		this.modifierID = modifierID;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getSscID() {
		return sscID;
	}

	public void setSscID(String sscID) {
		this.sscID = sscID;
	}

	public String getBillID() {
		return billID;
	}

	public void setBillID(String billID) {
		this.billID = billID;
	}

	public String getImageNumber() {
		return imageNumber;
	}

	public void setImageNumber(String imageNumber) {
		this.imageNumber = imageNumber;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageState() {
		return imageState;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}

	public String getSscUnitID() {
		return sscUnitID;
	}

	public void setSscUnitID(String sscUnitID) {
		this.sscUnitID = sscUnitID;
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

	

}
