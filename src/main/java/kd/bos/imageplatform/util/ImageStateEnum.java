/*
 * Groups String constants in a plain class rather than a Java enum, so stored values must be
 * compared with equals.
 */
package kd.bos.imageplatform.util;

public class ImageStateEnum {
    public static final String NO_IMAGE_VALUE = "0";

    public static final String UPLOADING_IMAGE_VALUE = "1";

    public static final String HAS_IMAGE_VALUE = "2";

    public static final String RESCAN_IAMGE_VALUE = "3";

    public static final String REUPLOAD_IMAGE_VALUE = "4";

    public static final String DISCARD_IMAGE_VALUE = "5";

    /**
     * SUCCESS shares "1" with UPLOADING_IMAGE_VALUE, so a bare "1" cannot tell them apart.
     */
    public static final String SUCCESS = "1";

    public static final String NOT_EXIST = "-1";

    public static final String FAIL = "-2";
}
