/*
 * Sends image-platform requests to a scanning web service over SOAP: opening the scan home page,
 * rejecting an image for rescan, undoing that rejection, viewing a document's images and
 * destroying an image. Each of these operations builds a fresh service stub aimed at the endpoint
 * from buildTargetEndPoint, fills one request object from the caller's info object, calls the
 * service and reads the single result field. No state is shared between calls other than the
 * logger and the image configuration read on every call.
 */
package kd.bos.imageplatform.helper;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.imageplatform.axis.IScanWebServiceImplServiceStub;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.service.ImageConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**道可维斯*/
public class NoticeImageSysHelper_DKWS  extends NoticeImageSysHelper {
	
	private static final Log log = LogFactory.getLog(NoticeImageSysHelper_DKWS.class);
	
	public final String symbol = "DKWS";//影像族类标识符
	
	/**获取扫描首页地址*/
	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws KDException,ServiceException, RemoteException {
		String url = null;
		// Because the stub is built on every call, a change to the image configuration applies
		// from the next request onward.
		IScanWebServiceImplServiceStub stub = new IScanWebServiceImplServiceStub(buildTargetEndPoint());
		IScanWebServiceImplServiceStub.GetScanHomeUrl getScanHomeUrl = new IScanWebServiceImplServiceStub.GetScanHomeUrl();
		getScanHomeUrl.setScanUserID(scanHomeInfo.getPersonId());//人员编号
		getScanHomeUrl.setScanLocation(scanHomeInfo.getScanLocation());//对应的打印部署位置
		getScanHomeUrl.setAllowShowAnnotation(scanHomeInfo.isAllowShowAnnotation());
		getScanHomeUrl.setAllowHideMask(scanHomeInfo.isAllowHideMask());
		getScanHomeUrl.setAllowEditAnnotationMask(scanHomeInfo.isAllowEditAnnotationMask());
		getScanHomeUrl.setLanguage(scanHomeInfo.getLanguage());
		
		// The scan-home URL is returned as the service gives it, with no check on its content.
		url = stub.getScanHomeUrl(getScanHomeUrl).getGetScanHomeUrlResult();//返回的url
		return url;
	}
	
	/**退回重扫*/
	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {

		IScanWebServiceImplServiceStub stub = new IScanWebServiceImplServiceStub(buildTargetEndPoint());
		IScanWebServiceImplServiceStub.RejectImage rejectImage = new IScanWebServiceImplServiceStub.RejectImage();
		rejectImage.setBarcodeno(rescanInfo.getBarCode()); //影像编码
		// The service takes the rejecting person as text, so the id is converted with
		// String.valueOf before sending.
		rejectImage.setReScanPerson(String.valueOf(rescanInfo.getRescanPerson())); //退回人id
		rejectImage.setReScanMsg(rescanInfo.getRescanMessage()); //退回原因
		
		String imageSysReturn = stub.rejectImage(rejectImage).getRejectImageResult();
		// The service replies with a code: "1" means the image was rejected and "1" is returned.
		// "-1" means the barcode is unknown. Any other value, including null, since
		// equalsIgnoreCase on the literal yields false, falls to the last branch.
		if("1".equalsIgnoreCase(imageSysReturn)){	//影像退回成功
			return "1";
		}else if("-1".equalsIgnoreCase(imageSysReturn)){//影像单号不存在
			//写入日志
			log.error("退回重扫--调用影像系统webservice提示影像编码不存在." + "rescanInfo:" + rescanInfo);
			// The user-facing message is loaded through ResManager by key and resource group, so
			// it can be localized. The log line above keeps the full info object for diagnosis.
			throw new KDBizException(ResManager.loadKDString("退回重扫失败！调用影像系统webservice提示影像编码不存在！", "NoticeImageSysHelper_DKWS_0", "bos-image-formplugin"));
		}else{
			//写入日志
			log.error("退回重扫--调用影像系统webservice提示失败(当前状态不允许退扫)." + "rescanInfo:" + rescanInfo);
			// This branch is reached for every code other than "1" and "-1", so an unexpected
			// reply is reported as a state that does not allow rescanning.
			throw new KDBizException(ResManager.loadKDString("退回重扫失败！调用影像系统webservice提示失败(当前状态不允许退扫)！", "NoticeImageSysHelper_DKWS_1", "bos-image-formplugin"));
		}
	}
	
	/**取消退回重扫*/
	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		
		IScanWebServiceImplServiceStub stub = new IScanWebServiceImplServiceStub(buildTargetEndPoint());
		IScanWebServiceImplServiceStub.CanCel_RejectImage canCel_rejectImage = new IScanWebServiceImplServiceStub.CanCel_RejectImage();
		canCel_rejectImage.setBarcodeno(cancelRescanInfo.getBarCode()); //影像编码
		canCel_rejectImage.setOperationUser(String.valueOf(cancelRescanInfo.getCancelUser())); //取消人id
		
		// Uses the same code mapping as rescan: "1" returns "1", "-1" reports an unknown barcode,
		// and anything else, including null, reports that the current state does not allow the
		// operation.
		String imageSysReturn = stub.canCel_RejectImage(canCel_rejectImage).getCanCel_RejectImageResult();
		if("1".equalsIgnoreCase(imageSysReturn)){	//取消退回成功
			return "1";
		}else if("-1".equalsIgnoreCase(imageSysReturn)){//影像单号不存在
			//写入日志
			log.error("取消退回重扫--调用影像系统webservice提示影像编码不存在." + "cancelRescanInfo:" + cancelRescanInfo);
			throw new KDBizException(ResManager.loadKDString("取消退回重扫失败！调用影像系统webservice提示影像编码不存在！", "NoticeImageSysHelper_DKWS_2", "bos-image-formplugin"));
		}else{
			//写入日志
			log.error("取消退回重扫--调用影像系统webservice提示失败(当前状态不允许退扫)." + "cancelRescanInfo:" + cancelRescanInfo);
			throw new KDBizException(ResManager.loadKDString("取消退回重扫失败！调用影像系统webservice提示当前状态不允许退扫！", "NoticeImageSysHelper_DKWS_3", "bos-image-formplugin"));
		}
	}

	/**查看单据图片*/
	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws KDException,
			ServiceException, RemoteException {
		
		String url = null;
		IScanWebServiceImplServiceStub stub = new IScanWebServiceImplServiceStub(buildTargetEndPoint());
		// The view request carries both the viewer's id and name plus the barcode. The annotation
		// and mask flags mirror those sent by getScanHomeUrl.
		IScanWebServiceImplServiceStub.GetViewUrl2ReScan getViewUrl2ReScan = new IScanWebServiceImplServiceStub.GetViewUrl2ReScan();
		getViewUrl2ReScan.setViewUserID(viewPhotoInfo.getViewPersonId());//人员编号
		getViewUrl2ReScan.setViewUserName(viewPhotoInfo.getViewPersonName());//人员中文名
		getViewUrl2ReScan.setImageNo(viewPhotoInfo.getBarCode());
		getViewUrl2ReScan.setAllowEditAnnotationMask(viewPhotoInfo.isAllowEditAnnotationMask());
		getViewUrl2ReScan.setAllowHideMask(viewPhotoInfo.isAllowHideMask());
		getViewUrl2ReScan.setAllowShowAnnotation(viewPhotoInfo.isAllowShowAnnotation());
		getViewUrl2ReScan.setLanguage(viewPhotoInfo.getLanguage());
		// Passes whether the viewer may start a rescan from the viewing page.
		getViewUrl2ReScan.setIsCanRescan(viewPhotoInfo.isAllowRescan());
		
		url = stub.getViewUrl2ReScan(getViewUrl2ReScan).getGetViewUrl2ReScanResult();//返回的url
		return url;
	}

	@Override
	public String viewPhotoOnPhone() throws KDException {
		return null;
	}

	@Override
	public String viewPhotos() throws KDException {
		return null;
	}

	@Override
	public String viewPhotosOnPhone() throws KDException {
		return null;
	}

	@Override
	public String imageUpload() throws KDException {
		return null;
	}

	@Override
	public String synVoucherInfo() throws KDException {
		return null;
	}

	@Override
	public String deleteImage() throws KDException {
		return null;
	}
	
	/***影像销毁*/
	@Override
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws KDException, MalformedURLException, ServiceException, RemoteException {
		
		String destroyImageResult = null;
		IScanWebServiceImplServiceStub stub = new IScanWebServiceImplServiceStub(buildTargetEndPoint());
		IScanWebServiceImplServiceStub.DestroyBillImage destroyBillImage = new IScanWebServiceImplServiceStub.DestroyBillImage();
		destroyBillImage.setBarcodeno(destroyInfo.getImageNo());
		// Unlike rescan and cancelRescan, the destroy result is returned raw without checking its
		// code, so the caller must interpret it.
		destroyImageResult = stub.destroyBillImage(destroyBillImage).getDestroyBillImageResult();
		
		return destroyImageResult;
	}	

	/***提交影像系统*/
	@Override
	public String submit2ImageSys() throws Exception {
		return null;
	}

	/***启动影像传递工作流*/
	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow)
			throws Exception {
		
		return "1";
	}
	
	/**构造endPoint地址（影像ip地址或者配置项影像url地址）*/
	private String buildTargetEndPoint(){
		ImageConfig conf = ImageConfig.getConfig();
		// A non-empty configured URL takes precedence. The service path is appended directly, so
		// the configured value is expected to be a base without the path. For example, base B
		// becomes B followed by "/X-Smart.WebService/services/IScanWebServiceImplService.asmx".
		String url = conf.getUrl();//优先取配置表的url
		if(url != null && !"".equals(url))
			url = url + "/X-Smart.WebService/services/IScanWebServiceImplService.asmx";
		else
			url = "http://"+conf.getIP()+":"+conf.getPort()+"/X-Smart.WebService/services/IScanWebServiceImplService.asmx";
		return url;
	}
	


}
