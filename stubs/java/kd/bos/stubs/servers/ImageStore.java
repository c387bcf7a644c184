package kd.bos.stubs.servers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The replacement image systems' one in-memory store: the image numbers each system holds and their
 * states. Every replacement server and the IMC replacement answer from it and change it. A number not
 * held is unknown; a destroyed number is removed. A scanned image holds its pages' bytes, each under a file name
 * unique to this run (n.Jpeg), as the image system's web viewer serves them.
 */
public class ImageStore {
    public static final String CREATED = "created";
    public static final String SCANNED = "scanned";
    public static final String REJECTED = "rejected";

    private static final Map<String, Image> IMAGES = new ConcurrentHashMap<>();
    private static final AtomicLong FILES = new AtomicLong(System.currentTimeMillis() * 1000);

    /** One image number held by an image system. */
    public static class Image {
        public final String imageNo;
        public volatile String state = CREATED;
        /** What the system was told about the image (bill id, bill number, user, …). */
        public final Map<String, String> data = new ConcurrentHashMap<>();
        /** The operations the system received for this image, in order. */
        public final List<String> operations = new ArrayList<>();
        /** The scanned pages by file name, in page order (the first is the bill's cover sheet). */
        public final Map<String, byte[]> pages = new LinkedHashMap<>();

        Image(String imageNo) {
            this.imageNo = imageNo;
        }
    }

    /** The image with that number, added when the system does not hold it yet. */
    public static Image create(String imageNo) {
        return IMAGES.computeIfAbsent(imageNo, Image::new);
    }

    /** The scan client's part: the image is scanned with these pages (null: one whose file is lost), which replace any it had. */
    public static void scan(String imageNo, byte[]... pages) {
        Image image = create(imageNo);
        image.pages.clear();
        for (byte[] page : pages) {
            image.pages.put(FILES.incrementAndGet() + ".Jpeg", page);
        }
        image.state = SCANNED;
    }

    /** The bytes of the scanned page with that file name, or null. */
    public static byte[] page(String file) {
        for (Image image : IMAGES.values()) {
            byte[] bytes = image.pages.get(file);
            if (bytes != null) {
                return bytes;
            }
        }
        return null;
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
