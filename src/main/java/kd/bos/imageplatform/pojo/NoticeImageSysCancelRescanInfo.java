/*
 * Cancel-rescan notice carrying a message and the cancelling user's numeric id, which is 0 until
 * set, on top of the inherited barcode.
 */
package kd.bos.imageplatform.pojo;

public class NoticeImageSysCancelRescanInfo
		extends
			NoticeImageSysBaseInfo {

	private String cancelMessage = "";

	private long cancelUser = 0;
	
	public NoticeImageSysCancelRescanInfo() {
		super();
	}

	/**
	 * Overrides the base toString without the annotation and reuses its text minus the final
	 * brace; only cancelMessage is added, and cancelUser is not printed.
	 */
	public String toString() {
        String superStr = super.toString();
        StringBuilder sbu = new StringBuilder(
                superStr.substring(0, superStr.length() - 1));
        sbu.append("cancelMessage:\"");
        sbu.append(cancelMessage);
        sbu.append("\" ");
        sbu.append('}');
        return sbu.toString();
    }

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	public long getCancelUser() {
		return cancelUser;
	}

	public void setCancelUser(long cancelUser) {
		this.cancelUser = cancelUser;
	}


}
