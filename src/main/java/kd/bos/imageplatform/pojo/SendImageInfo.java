/*
 * Carries bill and applicant data for an image to be sent: scan permission, image existence and
 * status, bill status, amount and type, storage location, applicant contact details, ERP data id
 * and a self-made flag. Every field is a String that starts empty and is read and written through
 * plain accessors with no validation. toString renders these values as one Image element with
 * attributes, together with the imageNo, billNo and billNumber values read from the base class.
 */
package kd.bos.imageplatform.pojo;

public class SendImageInfo extends BaseImageInfo{
	private String imageAllowScan = "";
	private String imageExists = "";
	private String billStatus = "";
	/**
	 * The amount is kept as text, so no numeric parsing or rounding happens here.
	 */
	private String billAmount = "";
	private String imageLocationNo = "";//存储位置码
	private String applier = "";//申请人编码
	private String applierPhone = "";//申请人电话
	private String applierEmail = "";//申请人邮件地址
	private String applierName = "";//申请人姓名
	private String billtype = "";//单据基类型
	private String imageStatus = "";
	private String applierCompany = "";//申请人公司
	private String erpDataId = "";
	/**
	 * Because every field starts as an empty string, toString prints empty quotes rather than the
	 * word null, unless a setter has stored null.
	 */
	private String selfCreated = "";//是否自制单

	/**
	 * @return Returns the applierPhone.
	 */
	public String getApplierPhone() {
		return applierPhone;
	}

	/**
	 * @param applierPhone
	 *            The applierPhone to set.
	 */
	public void setApplierPhone(String applierPhone) {
		this.applierPhone = applierPhone;
	}

	/**
	 * @return Returns the applierEmail.
	 */
	public String getApplierEmail() {
		return applierEmail;
	}

	/**
	 * @param applierEmail
	 *            The applierEmail to set.
	 */
	public void setApplierEmail(String applierEmail) {
		this.applierEmail = applierEmail;
	}

	/**
	 * @return Returns the applierName.
	 */
	public String getApplierName() {
		return applierName;
	}

	/**
	 * @param applierName
	 *            The applierName to set.
	 */
	public void setApplierName(String applierName) {
		this.applierName = applierName;
	}

	/**
	 * @return Returns the applierCompany.
	 */
	public String getApplierCompany() {
		return applierCompany;
	}

	/**
	 * @param applierCompany
	 *            The applierCompany to set.
	 */
	public void setApplierCompany(String applierCompany) {
		this.applierCompany = applierCompany;
	}

	/**
	 * @return Returns the applier.
	 */
	public String getApplier() {
		return applier;
	}

	/**
	 * @param applier
	 *            The applier to set.
	 */
	public void setApplier(String applier) {
		this.applier = applier;
	}

	/**
	 * @return Returns the billtype.
	 */
	public String getBilltype() {
		return billtype;
	}

	/**
	 * @param billtype
	 *            The billtype to set.
	 */
	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}


	public String getBillStatus() {
		return billStatus;
	}

	public String getImageAllowScan() {
		return imageAllowScan;
	}

	public void setImageAllowScan(String imageAllowScan) {
		this.imageAllowScan = imageAllowScan;
	}

	public String getImageExists() {
		return imageExists;
	}

	public void setImageExists(String imageExists) {
		this.imageExists = imageExists;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	public String getBillAmount() {
		return billAmount;
	}

	public void setBillAmount(String billAmount) {
		this.billAmount = billAmount;
	}

	public String getImageStatus() {
		return imageStatus;
	}

	public void setImageStatus(String imageStatus) {
		this.imageStatus = imageStatus;
	}

	public String getErpDataId() {
		return erpDataId;
	}

	public void setErpDataId(String erpDataId) {
		this.erpDataId = erpDataId;
	}

	/**
	 * 是否自制单
	 * @return
	 */
	public String getSelfCreated() {
		return selfCreated;
	}

	public void setSelfCreated(String selfCreated) {
		this.selfCreated = selfCreated;
	}

	/**
	 * Builds the element by appending name="value" pairs in a fixed order, each followed by a
	 * space, and closing with />. Values are inserted exactly as stored.
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("<Image ");
		// The image and bill numbers come from the inherited getters, since this class does not
		// hold them itself.
		res.append("imageNo=\"" + getImageNo() + "\" ");
		res.append("billNo=\"" + getBillNo() + "\" ");
        res.append("imageAllowScan=\"" + imageAllowScan + "\" ");
        res.append("imageExists=\"" + imageExists + "\" ");
        res.append("billStatus=\"" + billStatus + "\" ");
        res.append("billAmount=\"" + billAmount + "\" ");
        res.append("imageStatus=\"" + imageStatus + "\" ");
        res.append("applier=\"" + applier + "\" ");
        res.append("billtype=\"" + billtype + "\" ");
        res.append("applierCompany=\"" + applierCompany + "\" ");
        res.append("imageLocationNo=\"" + imageLocationNo + "\" ");
        // billNumber is a separate value from billNo above, and both are read from the base class.
        res.append("billNumber=\"" + getBillNumber() + "\" ");
        res.append("applierPhone=\"" + getApplierPhone() + "\" ");
        res.append("applierEmail=\"" + getApplierEmail() + "\" ");
        res.append("applierName=\"" + getApplierName() + "\" ");
        res.append("erpDataId=\"" + erpDataId + "\" ");
        // The last pair has no trailing space, so a value of Y ends the output as
        // selfCreated="Y"/>.
        res.append("selfCreated=\"" + selfCreated + "\"");
        res.append("/>");
        return res.toString();
	}

	/**
	 * toString also writes the storage location code, between applierCompany and billNumber.
	 */
	public String getImageLocationNo() {
		return imageLocationNo;
	}

	public void setImageLocationNo(String imageLocationNo) {
		this.imageLocationNo = imageLocationNo;
	}
	
}
