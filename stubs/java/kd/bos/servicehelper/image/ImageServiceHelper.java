package kd.bos.servicehelper.image;

import java.util.List;
import java.util.Map;

import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.service.ServiceFactory;

/** Stand-in for the platform's ImageServiceHelper: calls the image service registered through ServiceFactory. */
public class ImageServiceHelper {
    private static ImageService service() {
        return (ImageService) ServiceFactory.getService(ImageService.class);
    }

    public static String createImageInfo(ImageInfo imageInfo) {
        return service().CreateImageInfo(imageInfo);
    }

    public static Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfoList) {
        return service().createImageInfoBatch(imageInfoList);
    }

    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        return service().getImageInfoInside(imageInfo);
    }

    public static String getImageInfo(String inputXml) {
        return service().getImageInfo(inputXml);
    }

    public static String deleteImage(String imageNo, String userName, String tag) {
        return service().deleteImage(imageNo, userName, tag);
    }

    public static boolean discardImage(NoticeImageInfo noticeImageInfo) {
        return service().discardImage(noticeImageInfo);
    }
}
