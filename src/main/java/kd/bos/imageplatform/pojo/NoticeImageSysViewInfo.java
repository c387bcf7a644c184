/*
 * View-image notice that identifies the viewer by person id, user number and name, and carries a
 * type string and annotation and mask switches that default to true. It also holds a rescan switch
 * and an app flag that default to false, an edit flag kept as the string "0" or "1", and a
 * language defaulting to zh-CN. toString appends most of these to the base barcode text.
 */
package kd.bos.imageplatform.pojo;

public class NoticeImageSysViewInfo
		extends
			NoticeImageSysBaseInfo {

	private String viewPersonId = "";
	// 查看影像员工ID
	private String viewUserNumber = "";

	// 员工名称
	private String viewPersonName = "";

	private String type = "";

	private boolean allowShowAnnotation = true;
	// true-展示批注框,false-隐藏批注框
	private boolean allowHideMask = true;
	private boolean allowEditAnnotationMask = true;
	/**
	 * Defaults to false, the opposite of the annotation switches, so the rescan button stays
	 * hidden unless a caller enables it.
	 */
	private boolean allowRescan = false;
	// true-展示重扫按钮,false-隐藏重扫按钮

	private boolean isApp = false;

	/**
	 * Kept as a string defaulting to "0" rather than a boolean, so callers compare text; toString
	 * does not print it.
	 */
	private String isEdit = "0";
	// 0|1
	
	private String language = "zh-CN";
	// 语言，默认为：zh-CN

	public NoticeImageSysViewInfo() {
		super();
	}

	public boolean isAllowRescan() {
		return allowRescan;
	}

	public void setAllowRescan(boolean allowRescan) {
		this.allowRescan = allowRescan;
	}

	public String getViewPersonId() {
		return viewPersonId;
	}

	public void setViewPersonId(String viewPersonId) {
		this.viewPersonId = viewPersonId;
	}

	public String getViewPersonName() {
		return viewPersonName;
	}

	public void setViewPersonName(String viewPersonName) {
		this.viewPersonName = viewPersonName;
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

	/**
	 * The accessors for isApp are named getisApp and setApp, unlike the is/set pairs used for the
	 * other booleans here; callers must use these exact names.
	 */
	public boolean getisApp() {
		return isApp;
	}

	public void setApp(boolean isApp) {
		this.isApp = isApp;
	}

	public String getViewUserNumber() {
		return viewUserNumber;
	}

	public void setViewUserNumber(String viewUserNumber) {
		this.viewUserNumber = viewUserNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Cuts the base text's last character, the closing brace, then appends allowRescan first,
		// followed by the viewer id, user number, name, type, the three switches, isApp and
		// language, and closes the brace again; isEdit is omitted.
		String superStr = super.toString();
		StringBuilder sbu = new StringBuilder(
				superStr.substring(0, superStr.length() - 1));
		sbu.append("allowRescan:\"");
		sbu.append(allowRescan);
		sbu.append("\" ");
		sbu.append("viewPersonId:\"");
		sbu.append(viewPersonId);
		sbu.append("\" ");
		sbu.append("viewUserNumber:\"");
		sbu.append(viewUserNumber);
		sbu.append("\" ");
		sbu.append("viewPersonName:\"");
		sbu.append(viewPersonName);
		sbu.append("\" ");
		sbu.append("type:\"");
		sbu.append(type);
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
		sbu.append("isApp:\"");
		sbu.append(isApp);
		sbu.append("\" ");
		sbu.append("language:\"");
		sbu.append(language);
		sbu.append("\" ");
		sbu.append('}');
		return sbu.toString();
	}

	public String getIsEdit() {
		return isEdit;
	}

	public void setIsEdit(String isEdit) {
		this.isEdit = isEdit;
	}
	
}
