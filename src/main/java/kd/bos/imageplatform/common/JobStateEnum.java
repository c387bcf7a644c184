/*
 * String codes "0" to "9" for a job's state, held as plain constants, so nothing rejects an
 * unknown code. Some names recur in OperationEnum with other values, such as RESCAN, which is "2"
 * here and "5" there, so state codes and operation codes must not be mixed.
 */
package kd.bos.imageplatform.common;

public class JobStateEnum {
	/**
	 * 暂停
	 */
	public static final String PAUSE_VALUE = "0";
	
	/**
	 * 正常
	 */
	public static final String NORMAL_VALUE = "1";
	
	/**
	 * 重扫
	 */
	public static final String RESCAN_VALUE = "2";

	/**
	 * 通过
	 */
	public static final String PASSED_VALUE = "3";
	
	/**
	 * 未通过
	 */
	public static final String NOTPASSED_VALUE = "4";
	
	/**
	 * 作废
	 */
	public static final String DISCARD_VALUE = "5";
	
	/**
	 * 回调完成
	 */
	public static final String CALLBACK_VALUE = "6";

	/**
	 * 影像重传中
	 */
	public static final String REUPLOAD_IMAGE_VALUE = "7";
	
	 /**
		 * 反分配
	     */
	 public static final String REVERSEALLOT_VALUE = "8";
	 /**
	  * 去重状态
	  */
	 public static final String REMOVEDUPLICATE_VALUE = "9";
}
