package kd.bos.imageplatform.helper;

import java.util.Map;

import javax.xml.rpc.ServiceException;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;

/**
 * 影像系统处理类
 */
public abstract class NoticeImageSysHelper {

	/**
	 * 获取影像系统 申请扫描的地址
	 * 
	 * @param applyScanInfo
	 * @return 返回地址
	 * @throws Exception
	 * @throws ServiceException
	 */
	public abstract String getScanHomeUrl(NoticeImageSys2getScanHomeInfo applyScanInfo)
		throws Exception, ServiceException;

	/**
	 * 影像系统 补扫（执行接口参数）
	 * 
	 * @param rescanInfo
	 * @return
	 * @throws Exception
	 */
	public abstract String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception;

	/**
	 * 影像系统 取消补扫（执行接口参数）
	 * 
	 * @param cancelRescanInfo
	 * @return
	 * @throws Exception
	 */
	public abstract String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception;

	/**
	 * 影像系统 查看影像 （执行接口参数）
	 * 
	 * @param viewinfo
	 * @return
	 * @throws Exception
	 */
	public abstract String viewPhoto(NoticeImageSysViewInfo viewinfo) throws Exception;

	/**
	 * 影像系统 销毁回收接口地址
	 * 
	 * @param destroyInfo
	 * @return
	 * @throws Exception
	 */
	public abstract String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception;

	/**
	 * 影像系统 开启工作流
	 * 
	 * @param workFlowInfo
	 * @return
	 * @throws Exception
	 */
	public abstract String startWorkFlow(NoticeImageSysStartWorkFlow workFlowInfo) throws Exception;

	/**
	 * 影像系统 审批接口
	 * @param imageInfo
	 * @return
	 */
	public ImageInfo auditImage(ImageInfo imageInfo) {
		return new ImageInfo();
	}

	/**
	 * 影像系统 开启档案接口
	 * @param imageInfo
	 * @return
	 */
	public ImageInfo enableArchive(ImageInfo imageInfo) {
		return new ImageInfo();
	}

	/**
	 * 推送影像信息给第三方，默认不做处理
	 * 
	 * @param imageInfo
	 */
	public void pushImageInfo(ImageInfo imageInfo) {

	}

	/**
	 * 批量推送影像信息给第三方，默认不做处理
	 * 
	 * @param billImageInfoMap key:源单主键; value:imageInfo
	 */
	public void pushImageInfoBatch(Map<String, ImageInfo> billImageInfoMap) {

	}

	/**
	 * 影像系统 手机端查看影像，默认返回null
	 * 
	 * @return
	 * @throws Exception
	 */
	public String viewPhotoOnPhone() throws Exception {
		return null;
	}

	/**
	 * 影像系统 查看多个影像，默认返回null
	 * 
	 * @return
	 * @throws Exception
	 */
	public String viewPhotos() throws Exception {
		return null;
	}

	/**
	 * 影像系统 手机端查看多个影像，默认返回null
	 * 
	 * @return
	 * @throws Exception
	 */
	public String viewPhotosOnPhone() throws Exception {
		return null;
	}

	/**
	 * 影像系统 上传影像，默认返回null
	 * 
	 * @return
	 * @throws Exception
	 */
	public String imageUpload() throws Exception {
		return null;
	}

	/**
	 * 影像系统 同步凭证信息，默认返回null
	 * 
	 * @return
	 * @throws Exception
	 */
	public String synVoucherInfo() throws Exception {
		return null;
	}

	/**
	 * 影像系统 删除影像，默认返回null
	 * 
	 * @return
	 * @throws Exception
	 */
	public String deleteImage() throws Exception {
		return null;
	}

	/**
	 * 提交到影像系统，默认返回null
	 * 
	 * @return
	 * @throws Exception
	 */
	public String submit2ImageSys() throws Exception {
		return null;
	}

}
