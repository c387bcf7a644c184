/*
 * Implements the EAS side of the image-system notifications. Rescan, cancel-rescan and view each
 * log in to EAS through the shared web-service client, map the current user to an EAS person, and
 * call a named method on a service URL built from the configured IP and port. Destroy skips the
 * login: it serializes a delete request to JSON and publishes it to a message queue. The remaining
 * operations return null or a fixed "1". Login must come first; a null session context aborts with
 * a business exception before any user lookup or remote call.
 */
package kd.bos.imageplatform.helper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.service.EASConfig;
import kd.bos.imageplatform.service.EasWebServiceClient;
import kd.bos.imageplatform.service.ImageServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.bos.util.JSONUtils;

public class NoticeImageSysHelper_EAS extends NoticeImageSysHelper {
	private final static Log log = LogFactory.getLog(NoticeImageSysHelper_EAS.class);

	public final static String symbol = "EAS";
	private static final String LOGIN_EAS_RESULT = "loginEAS -result : ";
	private static final String HTTP = "http://";
	private static final String HTTP_LOGIN_WEBSERVICE_BOS_KINGDEE_COM = "http://login.webservice.bos.kingdee.com";
	private static final String SESSION_ID = "SessionId";
	private static final String EAS_USER_ID = "EASuserID";
	private static final String POST_EAS_RESULT = "postEAS -result : ";
	private static final String IMAGENUMBER = "imagenumber";

	/**
	 * Loaded on each call through ResManager, so the message comes back as localized text for the
	 * current request.
	 */
	private String EAS_ERROR() {
		return ResManager.loadKDString("登录EAS系统失败！", "NoticeImageSysHelper_EAS_0", "bos-image-formplugin");
	}

	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo getScanHomeInfo) throws Exception {
		return null;
	}

	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
		log.info("通知--imageRescan--开始");
		EASConfig eas = EASConfig.getConfig();
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		// The session context from this login supplies the session id passed to the later service
		// call; null means the login failed.
		EASLoginProxyServiceStub.WSContext svcCtx = call.callMethodForEASLogin();
		if (svcCtx == null) {
			//登录EAS系统失败！
			throw new KDBizException(EAS_ERROR());
		} else {
			log.info(LOGIN_EAS_RESULT + eas.getIP() + ":" + eas.getPort());
		}
		try {
			// NextToEAS throws when the current user has no linked EAS person, so that failure
			// surfaces before the remote call is made.
			Map<String, String> map = NextToEAS();
			// Positional arguments for the remote method: a null first slot, the barcode, the bill
			// id and the mapped EAS user id.
			Object[] params = { null, rescanInfo.getBarCode(), rescanInfo.getBillId(), map.get(EAS_USER_ID) };
			String methodName = "imageRescan";
			String sessionId = svcCtx.getSessionId();
			String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
					+ "/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade?wsdl";
			// The remote result is only logged; the method reports success with "1" whatever the
			// result text says.
			String result = call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
			log.info(POST_EAS_RESULT + result);
			return "1";
		} catch (RemoteException e) {
			String errorMsg = e.getMessage();
			log.error("postEAS退扫同步失败:" + errorMsg, e);
			throw new KDBizException(String
					.format(ResManager.loadKDString("postEAS退扫同步失败：%1$s", "NoticeImageSysHelper_EAS_1", "bos-image-formplugin"),
							errorMsg));
		}
	}

	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		log.info("通知--imageRescan--开始");
		EASConfig eas = EASConfig.getConfig();
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		EASLoginProxyServiceStub.WSContext svcCtx = call.callMethodForEASLogin();
		if (svcCtx == null) {
			//登录EAS系统失败！
			throw new KDBizException(EAS_ERROR());
		} else {
			log.info(LOGIN_EAS_RESULT + eas.getIP() + ":" + eas.getPort());
		}
		try {
			Map<String, String> map = NextToEAS();
			// The bill id comes from the stored image record, found by barcode, rather than from
			// the cancel-rescan info object.
			ImageServiceImpl imageService = new ImageServiceImpl();
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setImageNo(cancelRescanInfo.getBarCode());
			imageInfo = imageService.getImageInfoInside(imageInfo);
			Object[] params = { null, cancelRescanInfo.getBarCode(), imageInfo.getBillId(),
					map.get(EAS_USER_ID) };
			String methodName = "imageCancelRescan";
			String sessionId = svcCtx.getSessionId();
			String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
					+ "/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade?wsdl";
			String result = call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
			log.info(POST_EAS_RESULT + result);
			return "1";
		} catch (RemoteException e) {
			// Unlike rescan, the remote message is rethrown as is, without the localized prefix.
			log.error("postEAS退扫同步失败:" + e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Reads the external-data mapping for system 1 and entity bos_person, keyed by the current
	 * user id, into a map with keys EASuserID and EASuserName. Only a null mapping is rejected, so
	 * a mapping without id or name yields null values.
	 */
	private Map NextToEAS() {
		Map<String, String> map = new HashMap<>();
		// The user id is passed as its string form, for example 100 becomes "100".
		String userID = String.valueOf(RequestContext.get().getUserId());
		String EASuserID;
		String EASuserName;
		Map<String, String> externalData = SysIntegrationServiceHelper.getExternalData(1L, "bos_person",
				userID, null, null);
		if (externalData != null) {
			EASuserID = externalData.get("id");
			EASuserName = externalData.get("name");
		} else {
			throw new KDBizException(ResManager.loadKDString("当前用户未关联EAS人员！", "NoticeImageSysHelper_EAS_2", "bos-image-formplugin"));
		}
		map.put(EAS_USER_ID, EASuserID);
		map.put("EASuserName", EASuserName);
		return map;
	}

	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
		EASConfig eas = EASConfig.getConfig();
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		EASLoginProxyServiceStub.WSContext svcCtx = call.callMethodForEASLogin();
		if (svcCtx == null) {
			//登录EAS系统失败！
			throw new KDBizException(EAS_ERROR());
		}
		try {
			log.info(LOGIN_EAS_RESULT + eas.getIP() + ":" + eas.getPort());
			Map<String, Object> map = new HashMap<>();
			Map<String, String> easMap = NextToEAS();
			// The request names its action under the SynEasImageMap key; destroyImage builds the
			// same shape with "deleteImage".
			map.put("SynEasImageMap", "viewImage");
			map.put(IMAGENUMBER, viewPhotoInfo.getBarCode());
			map.put("easuserid", easMap.get(EAS_USER_ID));
			String message = JSONUtils.toString(map);
			log.info("查看影像：" + message);
			Object[] params = { message };
			String sessionId = svcCtx.getSessionId();
			String methodName = "imageReady";
			String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
					+ "/ormrpc/services/WSSSCImageBaseServiceFacade?wsdl";
			// The string returned by imageReady is handed back to the caller as the image URL.
			String imageUrl = call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
			log.info(POST_EAS_RESULT + imageUrl);
			return imageUrl;
		} catch (Exception e) {
			log.error("调用EAS查看影像失败：" + e.getMessage(), e);
			return null;
		}
	}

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
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) {
		Map<String, Object> map = new HashMap<>();
		Map<String, String> easMap = NextToEAS();
		map.put("SynEasImageMap", "deleteImage");
		map.put(IMAGENUMBER, destroyInfo.getImageNo());
		map.put("easuserid", easMap.get(EAS_USER_ID));
		String jsonMessage = null;
		try {
			// If serialization fails, only a log line is written and jsonMessage stays null when
			// it is passed on.
			jsonMessage = JSONUtils.toString(map);
		} catch (IOException e) {
			log.error("map转json出错！");
		}
		SynEasImageMap(jsonMessage, destroyInfo.getImageNo());
		return "1";
	}

	/**
	 * Wraps the JSON under the "massage" key together with the image number and publishes it on
	 * the image service queue of the bos region.
	 */
	private void SynEasImageMap(String message, String imagenumber) {
		Map<String, Object> imageMap = new HashMap<>();
		imageMap.put("massage", message);
		imageMap.put(IMAGENUMBER, imagenumber);
		log.error("入队MQ");
		MessagePublisher pub = MQFactory.get().createSimplePublisher("bos",
				"kd.bos.imageplatform.service.image");
		log.error("创建MQ成功");
		try {
			pub.publish(imageMap);
			log.info(imagenumber + "创建MQ成功，内容是：" + message);
		} catch (Exception e) {
			log.error("调用MQ失败");
		} finally {
			// Closing in finally releases the publisher whether or not publish succeeded.
			pub.close();
		}
	}

	@Override
	public String submit2ImageSys() throws Exception {
		return null;
	}

	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
		return "1";
	}
}
