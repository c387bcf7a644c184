/*
 * Constants for a shared-task web-service setup, grouped by nesting. The groups hold the
 * properties file name with its keys and values, the image-system result codes and, under DKWS, a
 * call descriptor for each web-service operation (method name, return type, result element name
 * and result codes). Nothing here holds state or logic; callers reach a value by its full nested
 * path, such as WsscConsts.ImageSystem.DKWS.WebService.RejectImage.SUCCESS. Every value is a
 * compile-time constant and is inlined into the classes that use it, so those classes must be
 * recompiled when a value changes.
 */
package kd.bos.imageplatform.common;

/**
 * The nested classes are inner, not static. Before Java 16 this compiles only because each of
 * their fields is a constant variable, so a static field with a non-constant value or a static
 * method would not compile there. Reading a value never needs an instance.
 */
public class WsscConsts {

    /** webservice */
    public class WebService {
        /** 默认超时时间 */
        public static final int DEFAULT_TIMEOUT = 30 * 1000;// 30S
    }

    /**
     * 共享任务参数配置
     */
    public class Cinfig {
        /** 配置文件名 */
        public static final String CINFIG_FILENAME = "sharetask_webservice.properties";
        /** key */
        public class Key {
            /**
             * 部署方式 0: 联合部署 ; 1: 独立部署
             */
            public static final String DEPLOY_TYPE = "deployType";
            /**
             * 共享任务地址
             */
            public static final String SHARETASK_ADDRESS = "sharetaskaddress";
        }
        /** value */
        public class Value {
            /**1-部署方式 ，联合部署*/
            public static final String DEPLOY_TYPE_UNION= "0";
            /**2-部署方式，独立部署*/
            public static final String DEPLOY_TYPE_INDEPENDENTt= "1";
        }
    }

    /**
     * 扫描系统
     */
    public class ImageSystem {
        /** 成功 */
        public static final String SUCCESS = "1";
        /** 不存在 */
        public static final String NOT_EXIST = "-1";
        /** 失败 */
        public static final String FAIL = "-2";

        /**
         * 配置<br/>
         */
        public class Cinfig {
            /**
             * This is the same file name as Cinfig.CINFIG_FILENAME, so both key groups point into
             * one properties file. In Key below, VIEW_PHOTO_URL, SCANHOME_URL, RESCAN_URL and
             * CANCEL_RESCAN_URL all equal "image", so a lookup through any of them returns the
             * same entry.
             */
            public static final String CINFIG_FILENAME = "sharetask_webservice.properties";
            /** key */
            public class Key {
                /** 影像系统类型 */
                public static final String IMAGE_SYSTEM_TYPE = "image.system.type";
                /** 查看影像URL */
                public static final String VIEW_PHOTO_URL = "image";
                /** 扫描首页URL */
                public static final String SCANHOME_URL = "image";
                /** 重扫URL */
                public static final String RESCAN_URL = "image";
                /** 取消重扫URL */
                public static final String CANCEL_RESCAN_URL = "image";
                /** 影像HTTP基础路径 */
                public static final String IMAGE_SYSTEM_HTTP_URL = "image.system.http.url";
                /** 凭证图片信息获取 */
                public static final String VOUCHER_FILE_IMAGE_URL = "voucher.file.image.url";
            }
            /** value */
            public class Value {
                /**1-影像【国信合成】*/
                public static final String IMAGE_SYSTEM_TYPE_GXHC = "GXHC";
                /**2-影像【道可维斯】*/
                public static final String IMAGE_SYSTEM_TYPE_DKWS = "DKWS";
            }
        }

        /**
         * 【道可维斯】
         */
        public class DKWS {
            /** 指定扫描目录当中，字符串分割 */
            public static final String APPOINT_SEPARATOR = "((()))";
            /** 中文语言标识 */
            public static final String LANGUAGE_ZHCN = "zh-CN";
            /** 【道可维斯】系统中，找不到指定的用户 */
            public static final String NAME_NOT_FOUND = "NameNotFound";
            /** 【道可维斯】系统上传影像一次最多允许20M */
            public static final int UPLOAD_MAX_SIZE = 20 * 1024 * 1024;
            /** 【道可维斯】系统同步凭证，一次最多同步凭证数*/
            public static final int SYN_VOUCHER_COUNT = 100;
            /** 【道可维斯】协议webservice->8.0 */
            public static final String VERSION_1="8.0";
            /** 【道可维斯】协议webservice->8.2 */
            public static final String VERSION_2="8.2";

            /**
             * 30 * 1000 folds to 30000 ms, matching the outer WebService.DEFAULT_TIMEOUT.
             * UPLOAD_MAX_SIZE above folds the same way, to 20 * 1024 * 1024 = 20971520 bytes.
             * APPOINT_SEPARATOR contains regex metacharacters, so splitting on it with
             * String.split needs Pattern.quote.
             */
            public class WebService {
                /** 默认超时时间 */
                public static final int DEFAULT_TIMEOUT = 30 * 1000;// 30S

                /** 获取扫描首页URL */
                public class GetScanHomeURL {
                    public static final String METHODNAME = "getScanHomeUrl";
                    public static final String RETURNTYPE = "string";
                    /**
                     * Joining two constants gives another constant: "getScanHomeUrl" + "Result" is
                     * "getScanHomeUrlResult". Each group below builds its RETURNQNAME the same
                     * way.
                     */
                    public static final String RETURNQNAME = METHODNAME + "Result";
                }
                /** 退回重扫影像 */
                public class RejectImage {
                    public static final String METHODNAME = "RejectImage";
                    public static final String RETURNTYPE = "string";
                    /**
                     * These three codes equal ImageSystem.SUCCESS, NOT_EXIST and FAIL ("1", "-1",
                     * "-2") but are declared separately, so a change to one set does not carry
                     * over to the other.
                     */
                    public static final String SUCCESS = "1";
                    public static final String NOTEXIST = "-1";
                    public static final String FAIL = "-2";
                    public static final String RETURNQNAME = METHODNAME + "Result";
                }
                /** 删除影像文件 */
                public class DeleteImage {
                    /**
                     * The remote method name is "deleteBarcode", not the class name, and the
                     * return type is "void" even though result codes are still listed.
                     */
                    public static final String METHODNAME = "deleteBarcode";
                    public static final String RETURNTYPE = "void";
                    public static final String SUCCESS = "1";
                    public static final String NOTEXIST = "-1";
                    public static final String FAIL = "-2";
                    public static final String RETURNQNAME = METHODNAME + "Result";
                }
                /** 销毁影像 */
                public class DestroyImage {
                    public static final String METHODNAME = "destroyBillImage";
                    public static final String RETURNTYPE = "string";
                    public static final String SUCCESS = "1";
                    /**
                     * Unlike the other groups, not-exist is "0" here rather than "-1", so compare
                     * a destroy result with DestroyImage.NOTEXIST.
                     */
                    public static final String NOTEXIST = "0";
                    public static final String FAIL = "-2";
                    public static final String RETURNQNAME = METHODNAME + "Result";
                }
                /** 取消重扫(重传) */
                public class Cancel_RejectImage {
                    /**
                     * The mixed casing is part of the value, so RETURNQNAME becomes
                     * "CanCel_RejectImageResult".
                     */
                    public static final String METHODNAME = "CanCel_RejectImage";
                    public static final String RETURNTYPE = "string";
                    public static final String SUCCESS = "1";
                    public static final String NOTEXIST = "-1";
                    public static final String FAIL = "-2";
                    public static final String RETURNQNAME = METHODNAME + "Result";
                }
                /** 获取查看影像URL */
                public class ViewPhoto {
                    public static final String METHODNAME = "getViewUrl2ReScan";
                    public static final String RETURNTYPE = "string";
                    /**
                     * This resolves to "getViewUrl2ReScanResult".
                     */
                    public static final String RETURNQNAME = METHODNAME + "Result";
                }
            }
        }
    }
}
