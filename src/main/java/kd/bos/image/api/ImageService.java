/*
 * Declares the image service contract: creating and numbering bill image records, looking them up,
 * rescanning, cancelling rescans, deleting and discarding images, and exchanging data with the
 * external image system. Callers get an implementation from
 * ServiceFactory.getService(ImageService.class). Records are passed as ImageInfo, view requests as
 * ViewImageVo and discard notices as NoticeImageInfo.
 */
package kd.bos.image.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.image.pojo.ViewImageVo;

/**
 * 影像服务：影像编码的创建、查询、退扫、删除、废弃及与影像系统的交互
 */
public interface ImageService {
	boolean startWorkFlow(String ImageNumber, String orgId, String username, String userId, String billNumber, String billtype);

	String getScanHomeUrl(String personId, String scanLocation, boolean allowShowAnnotation, boolean allowHideMask,
			boolean allowEditAnnotationMask, String language);

	String getImageInfo(String inputXml);

	Map<String, ImageInfo> getImageInfoInsideBatch(List<String> idsOrNumbers, String field);

	ImageInfo auditImage(ImageInfo imageInfo);

	/**
	 * The older view entry returns only a string; the overload below carries bill, user and
	 * terminal in, and the address or message back, in one ViewImageVo.
	 */
	@Deprecated
	String viewPhoto(String imageNumber, String userID, String userName);

	ViewImageVo viewPhoto(ViewImageVo viewImageVo);

	String imageRscan(String barCode, String rescanMessage, String rescanPerson);

	String imageRescan(String imageNumber, String rescanMessage, String userId, Integer rescanType);

	String cancelRescan(String barCode, String cancelMessage, String cancelUser);

	String deleteImage(String imageNo, String userName, String tag);

	boolean discardImage(NoticeImageInfo noticeImageInfo);

	/**
	 * Takes a raw HashMap; the shown caller puts an operation name such as imageReady and an
	 * inputXml image list into it.
	 */
	@SuppressWarnings("rawtypes")
	boolean invokeSynBillImageMap(HashMap map);

	@Deprecated
	String generateImageNumber(DynamicObject billInfo);

	String excuteImageStrategy(DynamicObject billInfo, Long orgId);

	String CreateImageInfo(ImageInfo imageInfo);

	Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfoList);

	void discardImageBatch(List<String> billIdList);

	ImageInfo getImageInfoInside(ImageInfo imageInfo);

	void CreateImageInfoBatchAsyn(List<ImageInfo> imageInfoList);

	void deleteImageRetry(int day);

	Map<String, Object> synHeteroGeneImageInfo(String sourceSys, String heteroGeneId, String imageNumber, String imageState);

	Map<String, Object> delHeteroGeneImageInfo(String heteroGeneId);
}
