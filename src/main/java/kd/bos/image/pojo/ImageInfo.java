/*
 * Holds one bill's link to an image number and turns it into a task_billimagemap row.
 * buildImageInfoListByBillDatas reads bill values through a parameter map that names which bill
 * fields hold the bill number, user, company and other data, and loads user and org names along
 * the way. covertImageInfo then maps an ImageInfo plus an image number onto a new, unsaved row.
 * Everything else is plain state with getters and setters.
 */
package kd.bos.image.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 影像信息：单据与影像编码的对应，供影像服务创建、查询影像映射数据（task_billimagemap）
 */
public class ImageInfo {
	private String imageNo;
	private String billId;
	private String billNo;
	private String billtype;
	private String billtypeName;
	private String creator;
	private String creatorAccount;
	private String creatorName;
	private String creatorPhone;
	private String orgId;
	private String orgName;
	private String imageState;
	private String imageScan;
	private String billData;
	private String imageId;
	private String processingId;
	private String scanclientip;
	private String scanuserId;
	private Date createtime;
	private String heterogeneid;
	private String sourceSys;
	/**
	 * -1 marks unset; intValue returns it when the parameter is missing or empty.
	 */
	private int uploadFlag = -1;
	private int electricAutoCommit = -1;
	private String operation;

	/**
	 * 按影像服务配置（业务规则参数）从单据数据构造影像信息
	 * @param billDatas 单据数据
	 * @param params 参数：单据字段标识 billno、applier、raiser、company、heterogeneid、imagestatus，及 isimagescan、uploadflag、electricautocommit
	 * @param billType 表单标识
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static List<ImageInfo> buildImageInfoListByBillDatas(DynamicObject[] billDatas, Map<String, String> params, String billType) {
		// The map is read through a raw Map<String, Object> view, so each value goes through
		// text() and toString even if a non-string value sits in the map.
		Map<String, Object> config = (Map) params;
		// Looked up once for the whole batch; if no form metadata matches billType, every info
		// gets a null billtypeName.
		DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[]{new QFilter("number", "=", billType)});
		// The list is sized to the input, so an empty billDatas array gives an empty list after
		// the one metadata query.
		List<ImageInfo> list = new ArrayList<>(billDatas.length);
		for (DynamicObject bill : billDatas) {
			ImageInfo info = new ImageInfo();
			// String.valueOf turns a null primary key into the text "null", not null.
			info.setBillId(String.valueOf(bill.getPkValue()));
			info.setBillNo(fieldValue(bill, config.get("billno")));
			info.setBilltype(billType);
			info.setBilltypeName(billTypeObj == null ? null : billTypeObj.getString("name"));
			// The applier field wins; the raiser field is used only when applier is missing or
			// empty.
			String userField = StringUtils.isEmpty(text(config.get("applier"))) ? text(config.get("raiser")) : text(config.get("applier"));
			info.setCreator(fieldValue(bill, userField));
			if (StringUtils.isNotEmpty(info.getCreator())) {
				// The creator value must be a numeric primary key, since Long.valueOf throws
				// NumberFormatException otherwise; a missing user leaves account, name and phone
				// null.
				DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.valueOf(info.getCreator()), "bos_user", "username,name,phone");
				if (user != null) {
					info.setCreatorAccount(user.getString("username"));
					info.setCreatorName(user.getString("name"));
					info.setCreatorPhone(user.getString("phone"));
				}
			}
			info.setOrgId(fieldValue(bill, config.get("company")));
			if (StringUtils.isNotEmpty(info.getOrgId())) {
				// Same rule as the user lookup: the company value must parse as a long, and a
				// missing org leaves orgName null.
				DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(info.getOrgId()), "bos_org", "name");
				info.setOrgName(org == null ? null : org.getString("name"));
			}
			info.setHeterogeneid(fieldValue(bill, config.get("heterogeneid")));
			info.setImageState(fieldValue(bill, config.get("imagestatus")));
			String imageScan = text(config.get("isimagescan"));
			// Scanning defaults to "1" when isimagescan is absent or empty.
			info.setImageScan(StringUtils.isEmpty(imageScan) ? "1" : imageScan);
			// With uploadflag "2" this stores 2, and with no uploadflag it stores -1; a
			// non-numeric value makes Integer.parseInt throw.
			info.setUploadFlag(intValue(config.get("uploadflag")));
			info.setElectricAutoCommit(intValue(config.get("electricautocommit")));
			list.add(info);
		}
		return list;
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	private static int intValue(Object value) {
		String text = text(value);
		return StringUtils.isEmpty(text) ? -1 : Integer.parseInt(text);
	}

	/** 单据字段的值，基础资料取其主键 */
	private static String fieldValue(DynamicObject bill, Object field) {
		// An absent or empty field key yields null without touching the bill, so optional
		// parameters such as heterogeneid simply stay null.
		String key = text(field);
		if (StringUtils.isEmpty(key)) {
			return null;
		}
		Object value = bill.get(key);
		// For a reference field the primary key is taken. For example, an applier holding user 42
		// gives "42", which the user lookup above then parses.
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : value.toString();
	}

	/**
	 * 影像信息转换为影像映射数据（task_billimagemap）
	 * @param imageInfo 影像信息
	 * @param imageNumber 影像编码
	 */
	public static DynamicObject covertImageInfo(ImageInfo imageInfo, String imageNumber) {
		// Returns a new row without saving it.
		DynamicObject billImageMap = BusinessDataServiceHelper.newDynamicObject("task_billimagemap");
		Date now = new Date();
		billImageMap.set("billid", imageInfo.getBillId());
		billImageMap.set("billnumber", imageInfo.getBillNo());
		billImageMap.set("billtype", imageInfo.getBilltype());
		// The image number comes from the argument; imageInfo.getImageNo() is not used here.
		billImageMap.set("imagenumber", imageNumber);
		// An empty state becomes "0".
		billImageMap.set("imagestate", StringUtils.isEmpty(imageInfo.getImageState()) ? "0" : imageInfo.getImageState());
		billImageMap.set("creator", imageInfo.getCreator());
		billImageMap.set("creatororgid", imageInfo.getOrgId());
		// createtime and modifytime share one Date instance, so both start equal.
		billImageMap.set("createtime", now);
		billImageMap.set("modifytime", now);
		billImageMap.set("billfieldmap", imageInfo.getBillData());
		billImageMap.set("needimagescan", imageInfo.getImageScan());
		// Only a null source system defaults to KDCC; an empty string is stored as it is.
		billImageMap.set("sourcesys", imageInfo.getSourceSys() == null ? "KDCC" : imageInfo.getSourceSys());
		billImageMap.set("heterogeneid", imageInfo.getHeterogeneid());
		billImageMap.set("creatoraccount", imageInfo.getCreatorAccount());
		billImageMap.set("creatorname", imageInfo.getCreatorName());
		billImageMap.set("orgname", imageInfo.getOrgName());
		return billImageMap;
	}

	public String getImageNo() { return imageNo; }

	public void setImageNo(String imageNo) { this.imageNo = imageNo; }

	public String getBillId() { return billId; }

	public void setBillId(String billId) { this.billId = billId; }

	public String getBillNo() { return billNo; }

	public void setBillNo(String billNo) { this.billNo = billNo; }

	public String getBilltype() { return billtype; }

	public void setBilltype(String billtype) { this.billtype = billtype; }

	public String getBilltypeName() { return billtypeName; }

	public void setBilltypeName(String billtypeName) { this.billtypeName = billtypeName; }

	public String getCreator() { return creator; }

	public void setCreator(String creator) { this.creator = creator; }

	public String getCreatorAccount() { return creatorAccount; }

	public void setCreatorAccount(String creatorAccount) { this.creatorAccount = creatorAccount; }

	public String getCreatorName() { return creatorName; }

	public void setCreatorName(String creatorName) { this.creatorName = creatorName; }

	public String getCreatorPhone() { return creatorPhone; }

	public void setCreatorPhone(String creatorPhone) { this.creatorPhone = creatorPhone; }

	public String getOrgId() { return orgId; }

	public void setOrgId(String orgId) { this.orgId = orgId; }

	public String getOrgName() { return orgName; }

	public void setOrgName(String orgName) { this.orgName = orgName; }

	public String getImageState() { return imageState; }

	public void setImageState(String imageState) { this.imageState = imageState; }

	public String getImageScan() { return imageScan; }

	public void setImageScan(String imageScan) { this.imageScan = imageScan; }

	public String getBillData() { return billData; }

	public void setBillData(String billData) { this.billData = billData; }

	public String getImageId() { return imageId; }

	public void setImageId(String imageId) { this.imageId = imageId; }

	public String getProcessingId() { return processingId; }

	public void setProcessingId(String processingId) { this.processingId = processingId; }

	public String getScanclientip() { return scanclientip; }

	public void setScanclientip(String scanclientip) { this.scanclientip = scanclientip; }

	public String getScanuserId() { return scanuserId; }

	public void setScanuserId(String scanuserId) { this.scanuserId = scanuserId; }

	public Date getCreatetime() { return createtime; }

	public void setCreatetime(Date createtime) { this.createtime = createtime; }

	public String getHeterogeneid() { return heterogeneid; }

	public void setHeterogeneid(String heterogeneid) { this.heterogeneid = heterogeneid; }

	public String getSourceSys() { return sourceSys; }

	public void setSourceSys(String sourceSys) { this.sourceSys = sourceSys; }

	public int getUploadFlag() { return uploadFlag; }

	public void setUploadFlag(int uploadFlag) { this.uploadFlag = uploadFlag; }

	public int getElectricAutoCommit() { return electricAutoCommit; }

	public void setElectricAutoCommit(int electricAutoCommit) { this.electricAutoCommit = electricAutoCommit; }

	public String getOperation() { return operation; }

	public void setOperation(String operation) { this.operation = operation; }

	@Override
	public String toString() {
		// Includes only identifying fields and state; creator names, phone, org name and bill data
		// are left out.
		return "ImageInfo{imageNo=" + imageNo + ", billId=" + billId + ", billNo=" + billNo + ", billtype=" + billtype
				+ ", orgId=" + orgId + ", creator=" + creator + ", imageState=" + imageState + ", heterogeneid=" + heterogeneid + "}";
	}
}
