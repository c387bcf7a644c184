/*
 * String codes for a job's expiry state: "1" normal, "2" expired, "3" about to expire.
 */
package kd.bos.imageplatform.common;

public class JobExpireStateEnum {
	
	/**
	 * 正常
	 */
	public static final String NORMAL_VALUE = "1";
	
	/**
	 * 已过期
	 */
	public static final String EXPIRED_VALUE = "2";
	
	/**
	 * 即将过期
	 */
	public static final String TOBEEXPIRED_VALUE = "3";
	
}
