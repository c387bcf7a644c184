/*
 * Wraps the parent image-system helper so that each of its six overridden operations writes one
 * info log entry naming this class and the operation. Each then forwards the same argument to the
 * parent and returns the parent's result unchanged. The only state is the static logger, and no
 * call order is added beyond what the parent requires.
 */
package kd.bos.imageplatform.helper;

import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NoticeImageSysHelper_EXT_DKWS_LINUX extends NoticeImageSysHelper_DKWS_LINUX {
	/**
	 * Static logger keyed to this subclass, so the entries are attributed to it rather than to the
	 * parent.
	 */
	private final static Log log = LogFactory.getLog(NoticeImageSysHelper_EXT_DKWS_LINUX.class);

	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo getScanHomeInfo) throws Exception {
		// The entry is logged before delegating, so it is written even when the parent call
		// throws.
		log.info("调用NoticeImageSysHelper_EXT_DKWS_LINUX类的扫描员首页方法");
		return super.getScanHomeUrl(getScanHomeInfo);
	}

	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_DKWS_LINUX类的退扫方法");
		return super.rescan(rescanInfo);
	}

	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_DKWS_LINUX类的取消退扫方法");
		return super.cancelRescan(cancelRescanInfo);
	}

	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_DKWS_LINUX类的查看影像方法");
		return super.viewPhoto(viewPhotoInfo);
	}

	@Override
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_DKWS_LINUX类的废弃影像方法");
		return super.destroyImage(destroyInfo);
	}

	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
		log.info("调用NoticeImageSysHelper_EXT_DKWS_LINUX类的startWorkFlow方法，该方法无具体的实现");
		return super.startWorkFlow(startWorkFlow);
	}
}
