/*
 * Holds a time of day as milliseconds since midnight in one int, ignoring the date. Constructors
 * fill it from a Date, from 24-hour parts with optional milliseconds, or from 12-hour parts with
 * an AM or PM marker. Out-of-range parts throw IllegalArgumentException with localized messages.
 * Getters split the count back into hour, minute and second, and comparisons work on the raw
 * count.
 */
package kd.bos.imageplatform.pojo;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 不带年月日的一天内时间，以当天零点起的毫秒数保存。
 */
public class TimeIgnoretDate {

	public static final String AM = "am", PM = "pm";

	private static final String SSC_TASK_FORMPLUGIN = "ssc-task-formplugin";
	private static final String BOS_IMAGE_FORMPLUGIN = "bos-image-formplugin";

	/**
	 * The no-argument constructor leaves this at 0, which is midnight.
	 */
	private int time = 0;
	
	public TimeIgnoretDate() {
		
	}

	/**
	 * 取date的时分秒毫秒部分，忽略年月日。
	 */
	public TimeIgnoretDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY); // 小时
		int minute = cal.get(Calendar.MINUTE); // 分
		int second = cal.get(Calendar.SECOND); // 秒
		int msecond = cal.get(Calendar.MILLISECOND); // 毫秒

		int time = hour * 60 * 60 + minute * 60 + second;	// 一天内的秒数

		// For 13:45:30.250 the day seconds are 13*3600 + 45*60 + 30 = 49530, giving 49,530,250 ms.
		this.time = time * 1000 + msecond;
	}

	public TimeIgnoretDate(int hour, int minute, int second, int milliSecond) {
		this(hour, minute, second);
		// Milliseconds outside 1 to 999 are ignored rather than rejected, keeping the whole-second
		// value.
		if (milliSecond > 0 && milliSecond < 1000) {
			this.time += milliSecond;
		}
	}

	public TimeIgnoretDate(int hour, int minute, int second) {
		// Hour is checked first, then minute, then second, so only the first out-of-range part in
		// that order is reported.
		if (hour >= 0 && hour <= 23)
			if (minute >= 0 && minute < 60)
				if (second >= 0 && second < 60) {

				} else {
					throw new IllegalArgumentException(String.format(ResManager
							.loadKDString("参数格式不正确，需要一个大于等于0小于60的值，second：%1$s",
									"TimeIgnoretDate_2",
									BOS_IMAGE_FORMPLUGIN),
									Integer.valueOf(second)));
				}
			else {
				throw new IllegalArgumentException(String.format(ResManager
						.loadKDString("参数格式不正确，需要一个大于等于0小于60的值，minute：%1$s",
								"TimeIgnoretDate_1", BOS_IMAGE_FORMPLUGIN),
								Integer.valueOf(minute)));
			}
		else {
			throw new IllegalArgumentException(String.format(ResManager
					.loadKDString("参数格式不正确，需要一个大于等于0小于24的值，hour：%1$s",
							"TimeIgnoretDate_0", BOS_IMAGE_FORMPLUGIN),
							Integer.valueOf(hour)));
		}
		int time = 0;
		time += hour * 60 * 60;	// 小时算成秒
		
		time += minute * 60 ;	// 分钟算成秒
		
		time += second;
		// Seconds are summed first and scaled by 1000 once; 23:59:59 gives the largest value,
		// 86,399,000 ms.
		this.time = time * 1000;	// 算成一天的毫秒数
	}

	/**
	 * 12小时制构造，_AMorPM 取 AM 或 PM。
	 */
	public TimeIgnoretDate(int hour, int minute, int second, String _AMorPM) {
		int time = 0;
		if (hour >= 1 && hour <= 12)
			if (minute >= 0 && minute < 60)
				if (second >= 0 && second < 60) {
					// hour % 12 maps 12 AM to hour 0 and 12 PM to hour 12, and 3 PM gives 15
					// hours; the marker is matched case-sensitively and any other value adds no
					// hours.
					if (AM.equals(_AMorPM)) {
						time += (hour % 12) * 60 * 60;
					} else if (PM.equals(_AMorPM)) {
						time += ((hour % 12) + 12) * 60 * 60;
					}
					// 小时算成秒

					time += minute * 60;

					time += second;

					this.time = time * 1000;// 算成一天的毫秒数
				} else {
					throw new IllegalArgumentException(String.format(ResManager
							.loadKDString("参数格式不正确，需要一个大于等于0小于60的值，second：%1$s",
									"TimeIgnoretDate_2",
									BOS_IMAGE_FORMPLUGIN),
									Integer.valueOf(second)));
				}
			else {
				throw new IllegalArgumentException(String.format(ResManager
						.loadKDString("参数格式不正确，需要一个大于等于0小于60的值，minute：%1$s",
								"TimeIgnoretDate_1", BOS_IMAGE_FORMPLUGIN),
								Integer.valueOf(minute)));
			}
		else {
			throw new IllegalArgumentException(String.format(ResManager
					.loadKDString("参数格式不正确，需要一个大于0小于等于12的值，hour：%1$s",
							"TimeIgnoretDate_3", BOS_IMAGE_FORMPLUGIN),
							Integer.valueOf(hour)));
		}

	}

	public int getTime() {
		return this.time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * after and before are strict, so equal times give false for both.
	 */
	public boolean after(TimeIgnoretDate when) {
		return this.time > when.time;
	}

	public boolean before(TimeIgnoretDate when) {
		return this.time < when.time;
	}

	/**
	 * <p>
	 * Description: 计算出此时间的小时,此时间位是高时间位.
	 * </p>
	 * 
	 * @return
	 */
	public int getHour() {
		// Integer division drops the lower parts: 49,530,250 ms gives 13 hours, 825 % 60 = 45
		// minutes and 49530 % 60 = 30 seconds.
		return (this.time / 1000 / 60 / 60);
	}

	/**
	 * <p>
	 * Description: 计算出此时间的分钟,此时间位是中时间位.
	 * </p>
	 * 
	 * @return
	 */
	public int getMinute() {
		return (this.time / 1000 / 60) % 60;
	}

	/**
	 * <p>
	 * Description: 计算出此时间的秒数,此时间位是低时间位.
	 * </p>
	 * 
	 * @return
	 */
	public int getSecond() {
		return (this.time / 1000) % 60;
	}
	/**
	 * <p>Description: 设置小时</p> 
	 */
	public void setHour(int hour) {
		int temp = this.time;
		// Only the hour portion is swapped, so minutes, seconds and milliseconds survive;
		// setMinute and setSecond work the same way on their own portion.
		temp = this.time - this.getHour() * 60 * 60 * 1000; //去掉原小时
		temp += hour * 60 * 60 * 1000;
		this.time = temp;
	}

	/**
	 * <p>Description: 设置分钟</p> 
	 */
	public void setMinute(int minute) {
		int temp = this.time;
		temp = this.time - this.getMinute() * 60 * 1000; //去掉原分钟
		temp += minute * 60 * 1000;
		this.time = temp;
	}

	/**
	 * <p>Description: 设置秒钟</p> 
	 */
	public void setSecond(int second) {
		int temp = this.time;
		temp = this.time - this.getSecond() * 1000;  //去掉原秒钟
		temp += second * 1000;
		this.time = temp;
	}

	/**
	 * The sign of the millisecond difference gives the order, with zero meaning equal times.
	 */
	public int compareTo(TimeIgnoretDate when) {
		return this.time - when.time;
	}

	@Override
	public boolean equals(Object when) {
		if (when == null)
			return false;
		if (this == when)
			return true;
		if (when instanceof TimeIgnoretDate) {
			TimeIgnoretDate _when = (TimeIgnoretDate) when;
			// Equality compares the full millisecond count, so times differing only in
			// milliseconds are unequal.
			return this.time == _when.time;
		} else
			return false;
	}
}
