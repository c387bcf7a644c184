/*
 * Rescan notice to the image system: adds a rescan message, the applying person's numeric id (0
 * until set) and a bill id to the inherited barcode.
 */
package kd.bos.imageplatform.pojo;

public class NoticeImageSys2RescanInfo
		extends
			NoticeImageSysBaseInfo {

	private String rescanMessage = "";
	// 扫描异常信息

	private long rescanPerson = 0;
	// 申请人

	private String billId = ""; // 单据id

	public NoticeImageSys2RescanInfo() {
		super();
	}

    @Override
	public String toString() {
        // Drops the closing brace from the base text, so X:{barCode:"B1" } becomes X:{barCode:"B1"
        // , then appends rescanMessage and rescanPerson and closes the brace again; billId is left
        // out.
        String superStr = super.toString();
        StringBuilder sbu = new StringBuilder(
                superStr.substring(0, superStr.length() - 1));
        sbu.append("rescanMessage:\"");
        sbu.append(rescanMessage);
        sbu.append("\" ");
        sbu.append("rescanPerson:\"");
        sbu.append(rescanPerson);
        sbu.append("\" ");
        sbu.append('}');
        return sbu.toString();
    }

	public String getRescanMessage() {
		return rescanMessage;
	}

	public void setRescanMessage(String rescanMessage) {
		this.rescanMessage = rescanMessage;
	}

	public void setRescanPerson(long rescanPerson) {
		this.rescanPerson = rescanPerson;
	}

	public long getRescanPerson() {
		return rescanPerson;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

}
