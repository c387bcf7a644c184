/*
 * Connects the platform's image-notice contract to an external image system over HTTP. Each
 * working operation builds a JSON object tagged with a localized third-system name and passes it
 * to sendHttpRequestByPost. That method prefixes the enabled image system's base URL, posts the
 * JSON as a form field, and returns errorText when errorCode is "1"; otherwise it throws
 * KDBizException. viewPhoto picks one of three endpoints from the mobile flag and the bar-code
 * count, and may rewrite mobile URLs onto a public base. Several overrides are inert, returning
 * null or a fixed "1", and cancelRescan always throws.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.rpc.ServiceException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 道可维斯影像对接(非windows系统，linux等)
 *
 */
public class NoticeImageSysHelper_DKWS_LINUX extends NoticeImageSysHelper {

	public final String symbol = "DKWS_LINUX";// 影像族类标识符

	private static final Log logger = LogFactory.getLog(NoticeImageSysHelper_DKWS_LINUX.class);

	// 连接超时/读取超时
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * These two values are handed to the client factory on every request as the connect and read
	 * timeouts.
	 */
	private static final int READ_TIMEOUT = 30000;

	// 接口按照文档来，未做字段映射功能
	private static final String SUCCESS_CODE = "1"; // 接口返回成功代码
	/**
	 * Each path is relative and only becomes a full address when sendHttpRequestByPost appends it
	 * to the enabled system's base URL.
	 */
	private static final String GET_VIEW_URL = "/api/ThirdPartyInvoking/GetViewUrl"; // PC端查看影像单据（单单据）
	private static final String REJECT_IMAGE_URL = "/api/ThirdPartyInvoking/RejectImage"; // 影像退回重扫
	private static final String DESTROY_IMAGE_URL = "/api/ThirdPartyInvoking/DestroyBillImage"; // 销毁影像(废弃影像)
	private static final String BATCH_VIEW_IMAGE_PC = "/api/ThirdPartyInvoking/CreateImagePaths"; // PC端批量查看影像（单据集合）
	private static final String VIEW_IMAGE_MOBILE = "/api/ThirdPartyInvoking/GetMobileViewUrl"; // 移动端查看影像
	private static final String GET_SCAN_HOME = "/api/ThirdPartyInvoking/SingleSignON"; // 获取影像扫描首页

	/**
	 * The same person id fills both Account and UserID, and the returned errorText of a successful
	 * call is used directly as the scan home URL.
	 */
	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception, ServiceException {
		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName()); // 第三方系统名称
		param.put("ScanLocation", scanHomeInfo.getScanLocation()); // 打印部署位置
		param.put("Account", scanHomeInfo.getPersonId()); // 单点登录帐号
		param.put("UserID", scanHomeInfo.getPersonId()); // 人员代码
		param.put("UserName", RequestContext.get().getUserName()); // 用户名
		String scanUrl = sendHttpRequestByPost(GET_SCAN_HOME, param.toJSONString());
		logger.info("获取到的扫描员首页为：" + scanUrl);
		return scanUrl;
	}

	/**
	 * The response text is discarded; returning "1" is sound only because any failed call throws
	 * inside sendHttpRequestByPost.
	 */
	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName()); // 第三方系统名称
		param.put("BillNo", rescanInfo.getBarCode()); // 影像编码
		param.put("OperationUser", String.valueOf(rescanInfo.getRescanPerson())); // 用户编号
		param.put("ReScanReason", rescanInfo.getRescanMessage()); // 退回原因
		sendHttpRequestByPost(REJECT_IMAGE_URL, param.toJSONString());
		return SUCCESS_CODE;
	}

	/**
	 * Cancelling a rescan is not offered by this system, so every call throws a business exception
	 * that names the enabled image system.
	 */
	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		String name = SSCImageUtils.getEnableImageSysInfo().getName();
		throw new KDBizException(
				String.format(ResManager.loadKDString("%s不支持影像取消退扫。", "NoticeImageSysHelper_DKWS_LINUX_2",
						"bos-image-formplugin"), name));
	}

	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
		// For example, "A,B" splits into two codes and takes a batch path, while "A" yields one
		// code and the single-bill path.
		String[] barCodes = viewPhotoInfo.getBarCode().split(","); // 单个或者多个影像编码，用逗号分割
		boolean isApp = viewPhotoInfo.getisApp(); // 是否为移动端
		boolean isBatch = barCodes.length > 1 ? true : false; // 是否为批量影像编码

		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName());
		String requestUrl = null;
		// 移动端查看影像，参数为调用查看影像接口
		if (isApp) {
			// The mobile branch is checked first, so even a single code is sent as the BillNos
			// array to the mobile endpoint.
			param.put("BillNos", barCodes);
			requestUrl = VIEW_IMAGE_MOBILE;
		} else if (isBatch) {
			param.put("BillNos", barCodes);
			requestUrl = BATCH_VIEW_IMAGE_PC;
		} else {
			// Only the single-code PC case sends a scalar BillNo instead of an array.
			param.put("BillNo", barCodes[0]);
			requestUrl = GET_VIEW_URL;
		}
		logger.info("道可维斯查看影像：是否为移动端：" + isApp + "，是否为批量：" + isBatch);
		String viewImageUrl = sendHttpRequestByPost(requestUrl, param.toJSONString());
		logger.info("获取到的查看影像地址为：" + viewImageUrl);
		if (isApp) {
			// The rewrite runs only for mobile views and only when the publicimageurl parameter is
			// non-empty.
			String publicImageUrl = (String) SSCImageUtils.getImageSysParams("publicimageurl");
			if (StringUtils.isNotEmpty(publicImageUrl)) {
				logger.info("当前移动端公网查看影像参数值为：" + publicImageUrl);
				int index = viewImageUrl.indexOf("phoneViews.html");
				if (index != -1) {
					// Everything before the marker is dropped, so "base/dir/phoneViews.html?q"
					// with public base P becomes "P/phoneViews.html?q". If the marker is missing,
					// the URL is returned unchanged.
					viewImageUrl = publicImageUrl + "/" + viewImageUrl.substring(index);
				}
				logger.info("替换公网影像地址后：" + viewImageUrl);
			}
		}
		return viewImageUrl;
	}

	/**
	 * Mobile and batch viewing are both served by viewPhoto through its isApp flag and code count,
	 * so these overrides return null.
	 */
	@Override
	public String viewPhotoOnPhone() throws Exception {
		// 道可维斯移动端查看影像同PC端查看影像参数一致
		return null;
	}

	@Override
	public String viewPhotos() throws Exception {
		// 道可维斯批量查看影像同PC端单据查看影像参数一致
		return null;
	}

	@Override
	public String viewPhotosOnPhone() throws Exception {
		return null;
	}

	/**
	 * Upload, sync, delete and submit are not implemented for this system and return null without
	 * sending a request.
	 */
	@Override
	public String imageUpload() throws Exception {
		// 影像上传功能
		return null;
	}

	@Override
	public String synVoucherInfo() throws Exception {
		// 影像同步（生成单据）功能
		return null;
	}

	@Override
	public String deleteImage() throws Exception {
		// 影像删除功能
		return null;
	}

	/**
	 * Follows the same pattern as rescan: post the reason and operator, ignore errorText, and
	 * report "1" because failures throw.
	 */
	@Override
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
		// 影像废弃功能
		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName());
		param.put("BillNo", destroyInfo.getImageNo());
		param.put("OperationUser", String.valueOf(destroyInfo.getOpreatePerson()));
		param.put("DestroyReason", destroyInfo.getMessage());
		logger.info("调用道可维斯废弃影像接口");
		sendHttpRequestByPost(DESTROY_IMAGE_URL, param.toJSONString());
		return SUCCESS_CODE;
	}

	@Override
	public String submit2ImageSys() throws Exception {
		// 提交影像系统功能
		return null;
	}

	/**
	 * Reports success without contacting the image system.
	 */
	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
		// 启动电子工作流功能
		return "1";
	}

	/**
	 * @Description 调用道可维斯接口
	 * @param url 接口相对地址
	 * @param params 请求参数（JSON字符串）
	 * @return 接口返回的errorText
	 */
	private static String sendHttpRequestByPost(String url, String params) {
		// Declared outside the try so the final failure message can include the parsed response.
		JSONObject resultJson = null;
		CloseableHttpResponse resp = null;
		ImageSysInfo enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
		// The base and the relative path are joined by plain concatenation; the path's leading
		// slash is the only separator added.
		url = enableImageSysInfo.getImageUrl() + url;
		try {
			CloseableHttpClient httpClient = InvoiceUtil.createHttpClient(CONNECT_TIMEOUT, READ_TIMEOUT);
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

			// 2、设置请求参数
			httpPost.setEntity(new StringEntity("InputJson=" + URLEncoder.encode(params, "utf-8"), "utf-8"));

			// 3、调用请求
			logger.info("请求道可维斯地址：" + url + "参数：" + params);
			resp = httpClient.execute(httpPost);
			String respContent = EntityUtils.toString(resp.getEntity(), "utf-8");
			logger.info("响应信息：" + respContent);
			// This exception is raised inside the try, so the catch below rewraps it under the
			// generic call-error message.
			if (StringUtils.isBlank(respContent)) {
				throw new KDBizException(ResManager.loadKDString("从影像系统未获取到响应信息", "NoticeImageSysHelper_DKWS_LINUX_4",
						"bos-image-formplugin"));
			}
			resultJson = JSONObject.parseObject(respContent);
			// Any other errorCode falls out of the try. The finally block closes the response, and
			// the call then ends at the failure throw below with the whole response JSON.
			if (SUCCESS_CODE.equals(resultJson.getString("errorCode"))) {
				return resultJson.getString("errorText");
			}
		} catch (Exception e) {
			// Network, parse and blank-response failures all end here as one business exception
			// carrying the original message.
			throw new KDBizException(String.format(
					ResManager.loadKDString("调用道可维斯接口异常：%s。", "NoticeImageSysHelper_DKWS_LINUX_0",
							"bos-image-formplugin"),
					e.getMessage()));
		} finally {
			if (resp != null) {
				try {
					resp.close();
				} catch (IOException e) {
					logger.error("关闭连接报错" + e.getMessage(), e);
				}
			}
		}
		throw new KDBizException(
				String.format(
						ResManager.loadKDString("调用道可维斯接口失败：%s。", "NoticeImageSysHelper_DKWS_LINUX_1",
								"bos-image-formplugin"),
						resultJson));
	}

	/**
	 * The name is read from the resource bundle, so the value sent in ThirdSystemName follows the
	 * current locale.
	 */
	private String getThirdSystemName() {
		return ResManager.loadKDString("星瀚", "NoticeImageSysHelper_DKWS_LINUX_3", "bos-image-formplugin");
	}
}
