/*
 * String codes "2" to "21" for operations on a task, with no "0" or "1" defined. They form a code
 * space apart from JobStateEnum: DISCARD is "9" here but "5" as a job state, and CALLBACK is "10"
 * here but "6" there.
 */
package kd.bos.imageplatform.common;

/**
 * UNPASS_VALUE "2" and UNQUALIFIED_VALUE "19" carry the same gloss but are distinct codes, so a
 * check meant to cover both outcomes must test both values.
 */
public class OperationEnum {
	/**
	 * 不合格
	 */
	public static final String UNPASS_VALUE = "2";
	
	/**
	 * 暂停
	 */
	public static final String PAUSE_VALUE = "3";
	
	/**
	 * 取消暂停
	 */
	public static final String UNPAUSE_VALUE = "4";
	
	/**
	 * 重扫
	 */
	public static final String RESCAN_VALUE = "5";
	
	/**
	 * 分配
	 */
	public static final String ASSIGN_VALUE = "6";
	
	/**
	 * 再分配
	 */
	public static final String REASSIGN_VALUE = "7";
	
	/**
	 * 自动分配
	 */
	public static final String AUTOASSIGN_VALUE = "8";

	/**
	 * 作废
	 */
	public static final String DISCARD_VALUE = "9";
	/**
	 * 回调
	 */
	public static final String CALLBACK_VALUE = "10";
	/**
	 * 创建任务
	 */
	public static final String CREATETASK_VALUE = "11";
	/**
	 * 移交任务
	 */
	public static final String UPDATEASSIGNER_VALUE = "12";
	
	/**
	 *  取消分配
	 */
	public static final String UNASSIGN_VALUE = "13";
	
    /**
	 * 手动领取
	 */
	public static final String ACTIVEGETTASK_VALUE = "14";
	
	/**
	 * 接单
	 */
	public static final String JOINASSIGN_VALUE = "15";
	/**
	 * 影像重传
	 */
	public static final String REUPLOADIMAGE_VALUE = "16";
	/**
	 * 已整改
	 */
	public static final String RECTIFIED_VALUE = "17";
	/**
	 * 合格
	 */
	public static final String QUALIFIED_VALUE = "18";
	/**
	 * 不合格
	 */
	public static final String UNQUALIFIED_VALUE = "19";
	/**
	 * 取消重扫
	 */
	public  static final String CANCELRESCAN_VALUE = "20";
	/**
	 * 流程跳转操作
	 */
	public  static final String JUMPPROCESS_VALUE = "21";
}
