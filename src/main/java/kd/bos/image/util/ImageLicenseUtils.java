/*
 * Reports whether the PRO_IMG group is licensed, and skips the check entirely for product versions
 * that compare at or below "3.0".
 */
package kd.bos.image.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * @Description 影像管理服务证书授权
 */
public class ImageLicenseUtils {
	private static final String CODE="PRO_IMG";

	/**
	 * 如果产品版本号不大于3.0，直接返回true
	 * @return
	 */
	public static boolean getLicenseCheckResult() {
		String productVersion = LicenseServiceHelper.getProductVersion();
		// String comparison: "3.1" or "4.0" goes on to the licence check, while "3.0" or "2.5"
		// returns true.
		if(productVersion.compareTo("3.0")>0){
			return validtion();
		}
		return true;
	}

	private static boolean validtion(){
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(CODE);
		return checkResult.getHasLicense();
	}
}
