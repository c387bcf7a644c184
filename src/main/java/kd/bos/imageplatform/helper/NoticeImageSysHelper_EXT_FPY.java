/*
 * Wraps the parent image-system helper so that each of its ten overridden operations logs one info
 * line and then delegates to the parent with the same argument, returning whatever the parent
 * returns. Six operations cover the scan home URL, rescan, cancelling a rescan, viewing,
 * destroying and starting a workflow. The other four pass an image-info object, or a map of them,
 * through for pushing, auditing and archive checks. The only state is the static logger.
 */
package kd.bos.imageplatform.helper;

import java.util.Map;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NoticeImageSysHelper_EXT_FPY extends NoticeImageSysHelper_FPY {
	private final static Log log = LogFactory.getLog(NoticeImageSysHelper_EXT_FPY.class);

	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo getScanHomeInfo) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_FPY类的扫描员首页方法");
		return super.getScanHomeUrl(getScanHomeInfo);
	}

	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_FPY类的退扫方法");
		return super.rescan(rescanInfo);
	}

	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_FPY类的取消退扫方法");
		return super.cancelRescan(cancelRescanInfo);
	}

	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
		log.info("NoticeImageSysHelper_EXT_FPY类的查看影像方法");
		return super.viewPhoto(viewPhotoInfo);
	}

	@Override
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
		log.info("NoticeImageSysHelper_EXT_FPY类的废弃影像方法");
		return super.destroyImage(destroyInfo);
	}

	/**
	 * Unlike the other overrides, this one declares no checked exceptions; the bare super call
	 * compiles only because the parent's version declares none either.
	 */
	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow){
		log.info("调用NoticeImageSysHelper_EXT_FPY类的startWorkFlow方法，该方法无具体的实现");
		return super.startWorkFlow(startWorkFlow);
	}

	@Override
	public void pushImageInfo(ImageInfo imageInfo) {
		log.info("调用NoticeImageSysHelper_EXT_FPY类的pushImageInfo方法，该方法无具体的实现");
		super.pushImageInfo(imageInfo);
	}

	@Override
	public void pushImageInfoBatch(Map<String, ImageInfo> billImageInfoMap) {
		log.info("调用NoticeImageSysHelper_EXT_FPY类的pushImageInfoBatch方法，该方法无具体的实现");
		super.pushImageInfoBatch(billImageInfoMap);
	}

	@Override
	public ImageInfo auditImage(ImageInfo imageInfo) {
		log.info("调用NoticeImageSysHelper_EXT_FPY类的影像审核方法，该方法无具体的实现");
		return super.auditImage(imageInfo);
	}

	@Override
	public ImageInfo enableArchive(ImageInfo imageInfo) {
		log.info("调用NoticeImageSysHelper_EXT_FPY类的是否可归档方法，该方法无具体的实现");
		return super.enableArchive(imageInfo);
	}
}
