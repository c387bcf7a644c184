/*
 * String codes for a task pool: "0" to-do, "1" processing, "2" complete, "3" uploading images.
 */
package kd.bos.imageplatform.common;

public class PoolTypeEnum {
	
	/**
	 * 待办
	 */
	public static final String TODO = "0";
	
	/**
	 * 处理中
	 */
	public static final String PROCESSING = "1";
	
	/**
	 * 完成
	 */
	public static final String COMPLET = "2";
	
	/**
	 * 上传影像中
	 */
	public static final String TOUPLOADIMAGE="3";
}
