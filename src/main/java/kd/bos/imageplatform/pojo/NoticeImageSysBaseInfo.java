/*
 * Base for notices to the image system, holding the image barcode; toString prints the runtime
 * class name followed by {barCode:"..." }, and the subclasses rely on that closing brace being the
 * last character.
 */
package kd.bos.imageplatform.pojo;

/** 通知影像系统的基类 **/
public class NoticeImageSysBaseInfo {

	protected String barCode = "";
	// 影像编号

	public NoticeImageSysBaseInfo() {
		super();
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	@Override
	public String toString() {
        StringBuilder sbu = new StringBuilder(20);
        sbu.append(getClass().getName() + ":{");
        sbu.append("barCode:\"");
        sbu.append(barCode);
        sbu.append("\" ");
        sbu.append('}');
        return sbu.toString();
    }

}
