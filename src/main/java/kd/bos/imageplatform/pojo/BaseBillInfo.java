/*
 * A bill's number, cause, amount and image mark, kept as strings on top of BaseImageInfo, each
 * starting as an empty string rather than null.
 */
package kd.bos.imageplatform.pojo;

/** 单据基本信息：单据编号、事由、金额、影像标识 */
public class BaseBillInfo extends BaseImageInfo {
	private String number = "";
	private String cause = "";
	/**
	 * The amount is held as text, so no number format or scale is checked here.
	 */
	private String amount = "";
	private String imageMark = "";

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getImageMark() {
		return imageMark;
	}

	public void setImageMark(String imageMark) {
		this.imageMark = imageMark;
	}
}
