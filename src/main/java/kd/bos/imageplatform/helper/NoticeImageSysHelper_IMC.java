/*
 * Forwards image-platform operations to an invoice cloud service, which is reached through
 * DispatchServiceHelper as the "imc"/"bds" ImageReceiveService. Each active operation puts its
 * parameters into a JSONObject and passes them to request together with a service method name. A
 * response counts as successful when its errcode equals "0000". The user-facing calls (scan home,
 * rescan, cancel rescan, view, destroy) throw on failure, while auditImage, enableArchive and the
 * push methods catch failures themselves and, apart from auditImage, record them through
 * SSCImageUtils.recordErrorInfo. enableArchive pushes once and then retries with growing sleeps,
 * and the class keeps no mutable state between calls.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.rpc.ServiceException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 星瀚发票云
 * 
 */
public class NoticeImageSysHelper_IMC extends NoticeImageSysHelper {
	/**
	 * Every check compares the constant with the response value, so a missing errcode (null)
	 * counts as failure rather than throwing.
	 */
	private static final String ERRORDESCNO_SUCCESS = "0000";
	private static final String APP_IMAGE_URL = "/imgsys/bill/h5/getH5ViewPageUrl?access_token=";
	private static final Log log = LogFactory.getLog(NoticeImageSysHelper_IMC.class);
	/**
	 * Number of extra pushes after the first enableArchive push fails, so an image is pushed at
	 * most four times.
	 */
	private static final int DEFAULT_MAX_RETRY = 3;
	/**
	 * Base delay in milliseconds: the nth retry first sleeps n times this value, i.e. 1000, 2000
	 * and 3000 ms, about 6 seconds in total.
	 */
	private static final int DEFAULT_BASE_DELAY = 1000;

	public NoticeImageSysHelper_IMC() {
	}

	public final String symbol = "IMC";

	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception, ServiceException {
		JSONObject params = new JSONObject();
		// Only the current language name is sent; the returned page address is read from data.url.
		params.put("language", Lang.get().name());
		// 请求参数
		log.info("获取采集首页参数:" + params.toJSONString());
		JSONObject resultJSON = request("getScanHomeUrl", params);
		log.info("获取采集首页结果:" + resultJSON.toJSONString());
		// Uses get rather than getString, so success here needs errcode to arrive as the String
		// "0000" itself.
		if (ERRORDESCNO_SUCCESS.equals(resultJSON.get("errcode"))) {
			JSONObject data = resultJSON.getJSONObject("data");
			return data.getString("url");
		} else {
			// Failure throws a plain Exception whose message embeds the whole response JSON.
			throw new Exception(String.format(
					ResManager.loadKDString("获取采集首页失败，发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_2",
							"bos-image-formplugin"),
					resultJSON.toJSONString()));
		}
	}

	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
		JSONObject params = new JSONObject();
		// The barcode is sent as scanBillNo; success returns "1", and any other errcode raises a
		// KDBizException that carries the response.
		params.put("scanBillNo", rescanInfo.getBarCode());
		params.put("rejectReason", rescanInfo.getRescanMessage());
		// 请求参数
		log.info("影像退扫参数:" + params.toJSONString());
		JSONObject resultJSON = request("rescan", params);
		log.info("影像退扫结果:" + resultJSON.toJSONString());
		if (ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
			return "1";
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_3",
					"bos-image-formplugin"), resultJSON.toJSONString()));
		}
	}

	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		JSONObject params = new JSONObject();
		params.put("scanBillNo", cancelRescanInfo.getBarCode());
		// The cancel reason travels under cancelRejectReason, and the result is handled the same
		// way as in rescan.
		params.put("cancelRejectReason", cancelRescanInfo.getCancelMessage());

		// 请求参数
		log.info("取消退扫参数:" + params.toJSONString());
		JSONObject resultJSON = request("cancelRescan", params);
		log.info("取消退扫结果:" + resultJSON.toJSONString());
		if (ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
			return "1";
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_3",
					"bos-image-formplugin"), resultJSON.toJSONString()));
		}
	}

	/**
	 * 星瀚发票云：返回影像页面地址（移动端返回H5页面地址）
	 */
	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
		boolean isApp = viewPhotoInfo.getisApp();
		// 返回的页面地址
		String url;
		// 请求参数
		JSONObject params = new JSONObject();
		params.put("scanBillNo", viewPhotoInfo.getBarCode());
		// These three flags are always sent as false, whatever the caller passes.
		params.put("isRemark", false);
		params.put("isRescan", false);
		params.put("isEdit", false);
		// Logged before the language key is added, so the mobile request's language does not
		// appear in this line.
		log.info("查看影像参数:" + params.toJSONString());
		JSONObject resultJSON;
		// 获取H5影像页面地址
		if (isApp) {
			params.put("language", Lang.get().name());
			resultJSON = request("getH5ViewPageUrl", params);
		} else {
			resultJSON = request("viewPhoto", params);
		}

		log.info("查看影像参数结果:" + resultJSON.toJSONString());
		// 解析结果
		if (ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
			JSONObject data = resultJSON.getJSONObject("data");
			// 获取影像页面地址
			url = data.getString("url");
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("星瀚发票云未知错误：%1$s", "NoticeImageSysHelper_IMC_3",
					"bos-image-formplugin"), resultJSON.toJSONString()));
		}
		return url;
	}

	/**
	 * Returns null without contacting the service, as do the next two overrides.
	 */
	@Override
	public String viewPhotoOnPhone() throws Exception {
		return null;
	}

	@Override
	public String viewPhotos() throws Exception {
		return null;
	}

	@Override
	public String viewPhotosOnPhone() throws Exception {
		return null;
	}

	/**
	 * 星瀚发票云：暂不开发
	 * 
	 */
	@Override
	public String imageUpload() throws Exception {
		return null;
	}

	@Override
	public String synVoucherInfo() throws Exception {
		return null;
	}

	@Override
	public String deleteImage() throws Exception {
		return null;
	}

	@Override
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
		JSONObject params = new JSONObject();
		// The image number is sent as scanBillNo and the message as deleteReason; results follow
		// the rescan pattern.
		params.put("scanBillNo", destroyInfo.getImageNo());
		params.put("deleteReason", destroyInfo.getMessage());
		log.info("删除影像参数:" + params.toJSONString());
		JSONObject resultJSON = request("destroyImage", params);
		log.info("删除影像结果:" + resultJSON.toJSONString());
		if (ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
			return "1";
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s", "NoticeImageSysHelper_FPY_3",
					"bos-image-formplugin"), resultJSON.toJSONString()));
		}
	}

	@Override
	public String submit2ImageSys() throws Exception {
		return null;
	}

	/**
	 * Reports success with "1" without calling the service.
	 */
	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {

		return "1";
	}

	/**
	 * 影像审核
	 * 
	 * @param imageInfo
	 * @return
	 */
	@Override
	public ImageInfo auditImage(ImageInfo imageInfo) {
		// Any failure, including a non-success errcode, is caught and logged, and the caller gets
		// null; success returns the same imageInfo instance.
		try {
			// 请求参数
			JSONObject params = new JSONObject();
			params.put("scanBillNo", imageInfo.getImageNo());
			log.info("影像审核参数:" + params.toJSONString());
			JSONObject resultJSON = request("auditImage", params);
			log.info("影像审核结果:" + resultJSON.toJSONString());
			if (!ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
				// Thrown only to route a non-success response into the catch below.
				throw new KDBizException(resultJSON.toJSONString());
			}
			log.info("影像审核通过" + imageInfo.getImageNo());
			return imageInfo;
		} catch (Exception e) {
			log.error("影像审核报错：" + e.getMessage(), e);
			return null;
		}
	}

	// 影像是否可以归档
	@Override
	public ImageInfo enableArchive(ImageInfo imageInfo) {
		try {
			// pushImageEnableArchive never throws, returning "1", the response JSON, or "-2".
			String respResult = pushImageEnableArchive(imageInfo);
			if (StringUtil.equals("1", respResult)) {
				return imageInfo;
			}
			// 接口推送失败，尝试重试推送
			String tryAgainPushResult = tryAgainPushEnableArchive(imageInfo);
			if (StringUtil.equals("1", tryAgainPushResult)) {
				return imageInfo;
			}
			log.error("影像是否可以归档推送失败：" + tryAgainPushResult);
			// The last failed result (response JSON, or "-2" if the call threw) is stored in
			// billData before the error is recorded, and null is returned.
			imageInfo.setBillData(tryAgainPushResult);
			SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
		} catch (Exception e) {
			log.error("影像是否可以归档接口调用失败：" + e.getMessage(), e);
			// The push itself catches its own exceptions, so what reaches here comes from
			// elsewhere, for example an InterruptedException from the retry sleep.
			imageInfo.setBillData(e.getMessage());
			SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
		}
		return null;
	}

	/**
	 * 重试推送
	 * 
	 * @param imageInfo
	 * @return
	 * @throws InterruptedException
	 */
	private String tryAgainPushEnableArchive(ImageInfo imageInfo) throws InterruptedException {
		AtomicInteger retryCounter = new AtomicInteger(0);
		// This "-2" is returned unchanged only if the loop never runs, i.e. when DEFAULT_MAX_RETRY
		// is zero or less.
		String respResult = "-2";
		while (retryCounter.intValue() < DEFAULT_MAX_RETRY) {
			int i = retryCounter.incrementAndGet();
			// 按重试次数递增休眠后再执行
			Thread.sleep(DEFAULT_BASE_DELAY * i);
			log.info("发票云单据是否可以归档推送失败，开始第" + i + "次重试");
			respResult = pushImageEnableArchive(imageInfo);
			if (StringUtil.equals("1", respResult)) {
				return "1";
			}
		}
		// Returns the result of the final attempt, which is the one enableArchive stores.
		return respResult;
	}

	/**
	 * 处理影像是否可以归档（推送操作）
	 * 
	 * @param imageInfo
	 * @return
	 */
	private String pushImageEnableArchive(ImageInfo imageInfo) {
		try {
			JSONObject params = new JSONObject();
			// This call uses the key fscanBillNo, while the interactive calls use scanBillNo.
			params.put("fscanBillNo", imageInfo.getImageNo());
			JSONObject resultJSON = request("erpBillEnablePost", params);
			log.info("enableArchive responseJSON:" + resultJSON.toJSONString());
			if (ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
				return "1";
			}
			return resultJSON.toJSONString();
		} catch (Exception e) {
			log.error("发票云单据是否可以归档接口调用失败：" + e.getMessage(), e);
			// "-2" marks a failed call as opposed to an error response from the service.
			return "-2";
		}
	}

	@Override
	public void pushImageInfo(ImageInfo imageInfo) {
		try {
			JSONObject requestParams = buildPushImageInfoRequestParams(imageInfo);
			// A single push with no retry; "1" means success, and any other value is stored in
			// billData.
			String errorMsg = pushImageInfoToFPY(requestParams);
			if (!"1".equals(errorMsg)) {
				imageInfo.setBillData(errorMsg);
				SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
			}
		} catch (Exception e) {
			log.error("发票云单据信息推送接口调用失败" + e.getMessage(), e);
			// Unlike the branch above, billData is not set here, so the recorded error keeps
			// whatever billData imageInfo already held.
			SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
		}
	}

	/**
	 * 处理发票云单据信息推送接口
	 * 
	 * @param requestParams
	 * @return
	 */
	private String pushImageInfoToFPY(JSONObject requestParams) {
		try {
			JSONObject resultJSON = request("pushImageInfo", requestParams);
			log.info("pushImageInfo responseJSON:" + resultJSON.toJSONString());
			if (ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
				return "1";
			}
			return resultJSON.toJSONString();
		} catch (Exception e) {
			log.error("发票云单据信息接口调用失败：" + e.getMessage(), e);
			return "-2";
		}
	}

	/**
	 * 构造影像信息
	 * 
	 * @param imageInfo
	 * @return
	 */
	private JSONObject buildPushImageInfoRequestParams(ImageInfo imageInfo) {
		// Loads the organization, the user and the bill type name from the database; any record
		// that is missing turns into an empty string rather than a failure.
		DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(imageInfo.getOrgId(), "bos_org", "number,name");
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(imageInfo.getCreator(), "bos_user",
				"username,name,phone");
		QFilter filter = new QFilter("number", "=", imageInfo.getBilltype());
		DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[] { filter });

		String orgName = Optional.ofNullable(orgDynObj).map(obj -> obj.getString("name"))
				.orElseGet(() -> StringUtils.getEmpty());
		String erpUserName = Optional.ofNullable(userObj).map(obj -> obj.getString("username"))
				.orElseGet(() -> StringUtils.getEmpty());
		String billTypeDesc = Optional.ofNullable(billTypeObj).map(obj -> obj.getString("name"))
				.orElseGet(() -> StringUtils.getEmpty());

		JSONObject param = new JSONObject();
		param.put("fscanBillNo", imageInfo.getImageNo());
		param.put("fbillId", imageInfo.getBillId());
		// The user's name and phone are null-checked inline instead of through Optional.
		param.put("fapplyUserName", userObj == null ? StringUtils.getEmpty() : userObj.getString("name"));
		param.put("fapplyUserPhone", userObj == null ? StringUtils.getEmpty() : userObj.getString("phone"));
		param.put("fapplyErpUserName", imageInfo.getCreator());
		// The organization code field carries the organization id, not the loaded number.
		param.put("fapplyOrganizationCode", imageInfo.getOrgId());
		param.put("fapplyOrganizationName", orgName);
		param.put("fbillTypeCode", imageInfo.getBilltype());
		param.put("fbillTypeDes", billTypeDesc);
		return param;
	}

	@Override
	public void pushImageInfoBatch(Map<String, ImageInfo> billImageInfoMap) {
		for (ImageInfo imageInfo : billImageInfoMap.values()) {
			try {
				JSONObject requestParams = createPushImageInfoRequestParams(imageInfo);
				// Throws on a non-success errcode, so the catch below stores the exception message
				// in billData.
				pushImageInfoBatchToFPY(requestParams);
			} catch (Exception e) {
				log.error("发票云单据信息推送接口调用失败" + e.getMessage(), e);
				imageInfo.setBillData(e.getMessage());
				SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
			}
		}
	}

	/**
	 * 批量处理影像推送到发票云
	 * 
	 * @param requestParams
	 * @throws Exception
	 */
	private void pushImageInfoBatchToFPY(JSONObject requestParams) throws Exception {
		JSONObject resultJSON = request("pushImageInfo", requestParams);
		log.info("pushImageInfoBatch responseJSON:" + resultJSON);
		if (ERRORDESCNO_SUCCESS.equals(resultJSON.getString("errcode"))) {
			log.info("影像推送请求成功imageNo：" + requestParams.getString("fscanBillNo"));
			return;
		}
		// The service description is only logged; the thrown message is generic localized text,
		// and that text is what ends up in billData.
		String desc = resultJSON.getString("description");
		log.error("影像推送请求失败imageNo：" + requestParams.getString("fscanBillNo") + ", desc：" + desc);
		throw new KDBizException(
				ResManager.loadKDString("影像推送请求，请求失败", "NoticeImageSysHelper_FPY_0", "bos-image-formplugin"));
	}

	/**
	 * Unlike buildPushImageInfoRequestParams, this takes the names and phone straight from
	 * ImageInfo without querying.
	 */
	private JSONObject createPushImageInfoRequestParams(ImageInfo imageInfo) {
		JSONObject param = new JSONObject();
		param.put("fscanBillNo", imageInfo.getImageNo());
		param.put("fbillId", imageInfo.getBillId());
		param.put("fapplyUserName", imageInfo.getCreatorName());
		param.put("fapplyUserPhone", imageInfo.getCreatorPhone());
		param.put("fapplyErpUserName", imageInfo.getCreator());
		// ERP申请单的组织机构代码
		param.put("fapplyOrganizationCode", imageInfo.getOrgId());
		// ERP申请单组织机构的名称
		param.put("fapplyOrganizationName", imageInfo.getOrgName());
		param.put("fbillTypeCode", imageInfo.getBilltype());
		param.put("fbillTypeDes", imageInfo.getBilltypeName());
		return param;
	}

	@SuppressWarnings("unchecked")
	private JSONObject request(String method, Map<String, Object> param) {
		// The invocation result is serialized to JSON text and parsed again, so every caller
		// receives a JSONObject whatever type the service returns.
		Object o = DispatchServiceHelper.invokeBizService("imc", "bds", "ImageReceiveService", method,
				new Object[] { param });
		String json = SerializationUtils.toJsonString(o);
		return JSONObject.parseObject(json);
	}

}
