package kd.bos.stubs.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The replacement image systems' one in-memory store: the image numbers each system holds and their
 * states. Every replacement server and the IMC replacement answer from it and change it. A number not
 * held is unknown; a destroyed number is removed.
 */
public class ImageStore {
    public static final String CREATED = "created";
    public static final String SCANNED = "scanned";
    public static final String REJECTED = "rejected";

    private static final Map<String, Image> IMAGES = new ConcurrentHashMap<>();

    /** One image number held by an image system. */
    public static class Image {
        public final String imageNo;
        public volatile String state = CREATED;
        /** What the system was told about the image (bill id, bill number, user, …). */
        public final Map<String, String> data = new ConcurrentHashMap<>();
        /** The operations the system received for this image, in order. */
        public final List<String> operations = new ArrayList<>();

        Image(String imageNo) {
            this.imageNo = imageNo;
        }
    }

    /** The image with that number, added when the system does not hold it yet. */
    public static Image create(String imageNo) {
        return IMAGES.computeIfAbsent(imageNo, Image::new);
    }

    /** The image with that number, or null when the system does not hold it. */
    public static Image get(String imageNo) {
        return imageNo == null ? null : IMAGES.get(imageNo);
    }

    /** Destroys the image: the number is gone. Returns what was held, or null. */
    public static Image remove(String imageNo) {
        return imageNo == null ? null : IMAGES.remove(imageNo);
    }

    public static void clear() {
        IMAGES.clear();
    }
}
