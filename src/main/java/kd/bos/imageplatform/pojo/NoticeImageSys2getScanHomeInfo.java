/*
 * Parameters for asking the image system to return to its scan home page: the person id, person
 * name and scan device marker as strings, three annotation and mask switches that all default to
 * true, and a language tag defaulting to zh-CN. toString extends the base barcode text with each
 * of these seven fields.
 */
package kd.bos.imageplatform.pojo;

/** 通知影像系统要回主页的参数 **/
public class NoticeImageSys2getScanHomeInfo
		extends
			NoticeImageSysBaseInfo {

	private String personId = "";
	// 员工ID
	private String personName = "";
	// 员工名称
	private String scanLocation = "";
	// 扫描设备标识
	private boolean allowShowAnnotation = true;
	// true-展示批注框,false-隐藏批注框
	private boolean allowHideMask = true;
	/**
	 * Both this switch and allowHideMask above default to true, so a freshly built object has
	 * every annotation and mask switch on, and callers turn features off by setting false.
	 */
	private boolean allowEditAnnotationMask = true;
	private String language = "zh-CN";
	// 语言，默认为：zh-CN

	public NoticeImageSys2getScanHomeInfo() {
		super();
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getScanLocation() {
		return scanLocation;
	}

	public void setScanLocation(String scanLocation) {
		this.scanLocation = scanLocation;
	}

	public boolean isAllowShowAnnotation() {
		return allowShowAnnotation;
	}

	public void setAllowShowAnnotation(boolean allowShowAnnotation) {
		this.allowShowAnnotation = allowShowAnnotation;
	}

	public boolean isAllowHideMask() {
		return allowHideMask;
	}

	public void setAllowHideMask(boolean allowHideMask) {
		this.allowHideMask = allowHideMask;
	}
	
	public boolean isAllowEditAnnotationMask() {
		return allowEditAnnotationMask;
	}
	
	public void setAllowEditAnnotationMask(boolean allowEditAnnotationMask) {
		this.allowEditAnnotationMask = allowEditAnnotationMask;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toString() {
		// Cuts the trailing brace off the base text, appends the seven fields as name:"value"
		// pairs with booleans printed as true or false, and then restores the brace.
		String superStr = super.toString();
		StringBuilder sbu = new StringBuilder(
				superStr.substring(0, superStr.length() - 1));
		sbu.append("personId:\"");
		sbu.append(personId);
		sbu.append("\" ");
		sbu.append("personName:\"");
		sbu.append(personName);
		sbu.append("\" ");
		sbu.append("scanLocation:\"");
		sbu.append(scanLocation);
		sbu.append("\" ");
		sbu.append("allowShowAnnotation:\"");
		sbu.append(allowShowAnnotation);
		sbu.append("\" ");
		sbu.append("allowHideMask:\"");
		sbu.append(allowHideMask);
		sbu.append("\" ");
		sbu.append("allowEditAnnotationMask:\"");
		sbu.append(allowEditAnnotationMask);
		sbu.append("\" ");
		sbu.append("language:\"");
		sbu.append(language);
		sbu.append("\" ");
		sbu.append('}');
		return sbu.toString();
	}
}
