package kd.bos.servicehelper.image;

import java.util.List;
import java.util.Map;

import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.service.ServiceFactory;

/** Stand-in for the platform's ImageServiceNewHelper: calls the image service registered through ServiceFactory. */
public class ImageServiceNewHelper {
    private static ImageService service() {
        return (ImageService) ServiceFactory.getService(ImageService.class);
    }

    public static Map<String, ImageInfo> getImageInfoInsideBatch(List<String> idsOrNumbers, String field) {
        return service().getImageInfoInsideBatch(idsOrNumbers, field);
    }

    public static void batchDiscardImage(List<String> billIds) {
        service().discardImageBatch(billIds);
    }

    public static String imageRescan(String imageNumber, String rescanMessage, String userId, Integer rescanType) {
        return service().imageRescan(imageNumber, rescanMessage, userId, rescanType);
    }
}
