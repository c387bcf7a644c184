/*
 * Turns a shared center's work calendar into sorted lists of working dates, then answers
 * working-time questions against those lists. The constructor loads the calendar through
 * BaseDataServiceHelper. If none comes back, it falls back to weekdays with 9:00–12:00 and
 * 12:00–17:00 hours. calWorkTime counts working milliseconds between two instants as whole days
 * between them plus partial first and last days. calWorkEndDate goes the other way: it pushes a
 * start time forward by a working duration, skipping days that are not in the lists. The lists and
 * workTimeInfo are set once during construction and only read afterwards; all methods share one
 * SimpleDateFormat.
 */
package kd.bos.imageplatform.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.imageplatform.pojo.TimeIgnoretDate;
import kd.bos.imageplatform.pojo.WorkTime;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工作日历计算工具_图片平台
 */
public class WorkDateUtil {

	private static final String SSC_TASK_FORMPLUGIN = "ssc-task-formplugin";
	/**
	 * Shared yyyy-MM-dd formatter used by nearly every method; list entries and lookups all use
	 * this fixed-width form, so string comparison matches date order.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Log log = LogFactory.getLog(WorkDateUtil.class);

	
	//上午工作日
	private List<String> morning_workDateList = null;
	//下午工作日
	private List<String> afternoon_workDateList = null;
	//工作日
	private List<String> workDateList = null;
	
	//工作日信息
	private WorkTime workTimeInfo;

	public WorkTime getWorkTimeInfo() {
		return workTimeInfo;
	}

	/**
	 * Builds a new instance on every call; the lock covers only construction, and nothing is
	 * cached between calls.
	 */
	public static synchronized WorkDateUtil getInstance(long shareCenterId, Date startDate, Date endDate) {
		
		return new WorkDateUtil(shareCenterId, startDate, endDate);
		
	}

	/**
	 * The constructor does all the loading, so every query method can rely on the lists and
	 * workTimeInfo being set once it returns.
	 */
	public WorkDateUtil(long shareCenterId, Date startDate , Date endDate) {

		initCalendar(shareCenterId, startDate, endDate);

	}

	/**
	 * Fills workTimeInfo and the three date lists for the range [startDate, endDate]. Afterwards
	 * all three lists are non-null and sorted ascending, in either branch.
	 */
	private void initCalendar(long centerId, Date startDate, Date endDate) {

		BaseDataServiceHelper dbService = new BaseDataServiceHelper();
		DynamicObject calendar = dbService.getWorkCalendar(centerId, startDate, endDate);
		
		workTimeInfo = new WorkTime();

		// Calendar found: copy its morning and afternoon begin and end hours and minutes, then
		// classify each date entry.
		if (calendar != null) {
			
			workTimeInfo.setId(calendar.getLong("id"));
		
			workTimeInfo.setHourofbegintimeam(calendar.getInt("hourofbegintimeam"));
			workTimeInfo.setMinofbegintimeam(calendar.getInt("minofbegintimeam"));
			workTimeInfo.setHourofendtimeam(calendar.getInt("hourofendtimeam"));
			workTimeInfo.setMinofendtimeam(calendar.getInt("minofendtimeam"));
			workTimeInfo.setHourofbegintimepm(calendar.getInt("hourofbegintimepm"));
			workTimeInfo.setMinofbegintimepm(calendar.getInt("minofbegintimepm"));
			workTimeInfo.setHourofendtimepm(calendar.getInt("hourofendtimepm"));
			workTimeInfo.setMinofendtimepm(calendar.getInt("minofendtimepm"));
			
			// Each entry is one calendar day; only type "1" (full) and "2" (half) days are kept,
			// and any other type is treated as a rest day by the rest of the class.
			DynamicObjectCollection calendarEntry = calendar.getDynamicObjectCollection("dateentry");
			int days = calendarEntry.size();
			//创建一个 ArrayList对象
			morning_workDateList = new ArrayList<String>(days);
			afternoon_workDateList = new ArrayList<String>(days);
			
			workDateList = new ArrayList<String>(days);
			String date_str;
			String datetype;
			for(DynamicObject obj:calendarEntry) {
				datetype = obj.getString("datetype");//0表示休息日，1表示工作日，2表示半个工作日
				date_str = dateFormat.format(obj.getDate("workdate"));
				// A full day goes into all three lists; a half day goes only into the morning list
				// and workDateList. That is why isHalfDay_AfternoonRest recognizes a half day as
				// present in the morning list but absent from the afternoon one.
				if("1".equals(datetype)) {
					morning_workDateList.add(date_str);
					afternoon_workDateList.add(date_str);
					workDateList.add(date_str);
				}else if("2".equals(datetype)) {//半个工作日，默认是上午工作
					morning_workDateList.add(date_str);
					workDateList.add(date_str);
				}
			}
			// Sorting is required because getCalIndex and binarySearch assume ascending order; for
			// yyyy-MM-dd strings, lexical order is date order.
			morning_workDateList = morning_workDateList.stream().sorted(String::compareTo).collect(Collectors.toList());
			afternoon_workDateList = afternoon_workDateList.stream().sorted(String::compareTo).collect(Collectors.toList());
			workDateList = workDateList.stream().sorted(String::compareTo).collect(Collectors.toList());

			String logStr = String.format(ResManager.loadKDString("初始化共享中心：%1$s的工作日历（%2$s, %3$s），上午工作数量：%4$s，下午工作数量：%5$s，工作日历分录dateentry：%6$s",
					"WorkDateUtil_0", "bos-image-formplugin",new Object[0]), 
					centerId, startDate, endDate, morning_workDateList.size(), afternoon_workDateList.size(), days);
			log.info(logStr);
		} else {
			
			// Without a calendar, work hours default to 9:00–12:00 and 12:00–17:00.
			workTimeInfo.setHourofbegintimeam(9);
			workTimeInfo.setMinofbegintimeam(0);
			workTimeInfo.setHourofendtimeam(12);
			workTimeInfo.setMinofendtimeam(0);
			workTimeInfo.setHourofbegintimepm(12);
			workTimeInfo.setMinofbegintimepm(0);
			workTimeInfo.setHourofendtimepm(17);
			workTimeInfo.setMinofendtimepm(0);
			
			// The lists are still null at this point during construction, so this block always
			// runs on the no-calendar path.
			if(morning_workDateList==null) {
				int days = 0;
				Date temp;
				Date start_date = null;
				Date end_date = null;
				try {
					start_date = dateFormat.parse(dateFormat.format(startDate));
					end_date = dateFormat.parse(dateFormat.format(endDate));
					// Both ends are first truncated to midnight, so days is the whole-day
					// difference. For example, 2nd 18:00 to 5th 08:00 gives 3.
					days = (int) ((end_date.getTime() - start_date.getTime()) / 1000 / 3600 / 24);
					
				} catch (ParseException e) {
					log.error("format date error!!" + e.getMessage(), e);
					throw new KDException("format date error!!" + e.getMessage());
				}
				//创建一个 ArrayList对象
				morning_workDateList = new ArrayList<String>(days);
				afternoon_workDateList = new ArrayList<String>(days);
				workDateList = new ArrayList<String>(days);
				
				temp = start_date;
				String date_str = dateFormat.format(temp);
				// The loop is inclusive (i <= days), so both the start day and the end day are
				// examined, giving days + 1 dates in total.
				for (int i = 0; i <= days; i++) {
					if (isNotWeekend(temp)) {
						morning_workDateList.add(date_str);
						afternoon_workDateList.add(date_str);
						workDateList.add(date_str);
					}
					// Steps forward by a fixed 24 hours from the truncated start; each step is
					// re-formatted to get the next date string.
					temp = new Date(temp.getTime() + (1000 * 60 * 60 * 24));
					date_str = dateFormat.format(temp);
				}
				morning_workDateList = morning_workDateList.stream().sorted(String::compareTo).collect(Collectors.toList());
				afternoon_workDateList = afternoon_workDateList.stream().sorted(String::compareTo).collect(Collectors.toList());
				workDateList = workDateList.stream().sorted(String::compareTo).collect(Collectors.toList());
			}
		}
	}
	
	
	/**
	 * 计算已花费工作时长
	 * @param receiveTime
	 * @param now
	 * @param type -- 单位类型(0：毫秒；1：秒；2：分；3：时)
	 * */
	public long calWorkTime(Date receiveTime,Date now,int type) {
		
		// Returns 0 when either time is missing or when the receive time is after now, so the
		// result is never negative for reversed input.
		if(receiveTime==null || now==null) {
			
			return 0;
		}
		
		if (receiveTime.after(now)) {
			
			return 0;
		}
		
		BigDecimal b1000 = new BigDecimal(1000);
		BigDecimal b60 = new BigDecimal(60);
		//the unit is millisecond
		long workTimes = calWorkTimeBetweenDay(receiveTime, now);
		BigDecimal temp = null;
		// Unit selection: 0 milliseconds, 1 seconds, 2 minutes, 3 hours. Any other type leaves
		// temp null, and the method returns 0.
		switch (type) {
		case 0:
			temp = new BigDecimal(workTimes).setScale(2);
			break;
		case 1:
			temp = new BigDecimal(workTimes).divide(b1000,2,RoundingMode.HALF_UP);
			break;
		case 2:
			temp = new BigDecimal(workTimes).divide(b1000.multiply(b60),2,RoundingMode.HALF_UP);
			break;
		case 3:
			temp = new BigDecimal(workTimes).divide(b1000.multiply(b60).multiply(b60),2,RoundingMode.HALF_UP);
			break;
		default:
			break;
		}
		if(temp!=null) {
			// Division rounds HALF_UP to two decimals, then longValue truncates. For example,
			// 5,400,000 ms with type 3 gives 1.50 and returns 1.
			return temp.longValue();
		}
		return 0;
	}
	
	/**
	 * 计算工作时间毫秒
	 * @param receiveTime
	 * @param now
	 * @return
	 */
	private long calWorkTimeBetweenDay(Date receiveTime,Date now) {
		// On the same calendar day, the answer is the difference of worked time at the two
		// instants. Otherwise it adds whole working mornings and afternoons strictly between the
		// two days, the time remaining on the first day, and the time worked on the last day.
		long result = 0;
		String d1 = dateFormat.format(receiveTime);
		
		String d2 = dateFormat.format(now);
		//每天上午工作时间毫秒
		long oneDayMorningWorkTime = workTimeInfo.getMorningWorkTimeMilSec();
		
		// 如果两个时间是同一天
		if(d1.equals(d2)) {
			
			// Both values are clipped to the day's work periods, so a same-day span falling
			// entirely in the lunch gap or after hours yields 0.
			long beginWorkTime = calWorkedTimeInDay(receiveTime);
			long endWorkTime = calWorkedTimeInDay(now);
			return endWorkTime - beginWorkTime;
		}
		// 1.上午天数
		int morningDays = calWorkDayBetweenDay(receiveTime, now, morning_workDateList);
		// 2.下午天数
		int afternoonDays = calWorkDayBetweenDay(receiveTime, now, afternoon_workDateList);
		
		// Mornings and afternoons are counted separately so that half days contribute only the
		// morning length. The afternoon length is the full-day length minus the morning length.
		long morningWorkTime = morningDays * oneDayMorningWorkTime;
		
		long afternoonWorkTime = afternoonDays * (workTimeInfo.getOneDayWorkTimeMilSec() - oneDayMorningWorkTime);
		result = morningWorkTime + afternoonWorkTime;
		// 3.计算起始时间中当天剩余工作时间
		long beginDaySurplusWorkTime = calSurplusTimeInDay(receiveTime);
		// 4.计算结束时间中当天已工作工作时间
		long endDayWorkTime = calWorkedTimeInDay(now);
		// 5.计算结果
		result= result + endDayWorkTime + beginDaySurplusWorkTime;
		
		return result;
	}
	
	/**
	 * 计算已工作天数
	 * @param startDate
	 * @param endDate
	 * @return
	 * */
	public int calWorkDayBetweenDay(Date startDate,Date endDate) {
		
		// Counts dates in workDateList strictly between the two days; half days count as one day
		// here.
		return calWorkDayBetweenDay(startDate, endDate, workDateList);
	}
	/**
	 * 计算已工作天数
	 * @param startDate
	 * @param endDate
	 * @return
	 * */
	private int calWorkDayBetweenDay(Date startDate,Date endDate,List<String> dateList) {
		
		// Both dates are reduced to yyyy-MM-dd, so the time of day plays no part, and start >= end
		// returns 0.
		String start = dateFormat.format(startDate);
		String end = dateFormat.format(endDate);
		//判断时间先后
		if(start.compareTo(end)>=0) {
			return 0;
		}
		
		// Each index is an Integer when the position is exact: the list index, -1 if before the
		// first entry, or size if after the last entry. It is a String holding the index of the
		// next later entry when the date falls between entries.
		Object startIndex = getCalIndex(start,dateList);
		Object endIndex =  getCalIndex(end,dateList);
		
		int calStart = startIndex instanceof String ? Integer.parseInt((String)startIndex) : (Integer)startIndex;
		
		int calEnd = endIndex instanceof String ? Integer.parseInt((String)endIndex) : (Integer)endIndex;
		
		// Subtracting 1 excludes the start's own entry. For example, with list [A,B,C,D], start A
		// (0) and end between C and D ("3"), the result is 3-0-1=2, counting B and C.
		int expireDay = calEnd-calStart-1;
		
		// A String start index already points past the start date, so the entry it names is itself
		// inside the range and is added back.
		boolean specialDay = startIndex instanceof String;
		if(specialDay) {
			
			expireDay = expireDay + 1;
		}
		return Math.max(expireDay, 0);
		
		
	}
	
	/**
	 * An empty list gives 0 for both ends, so calWorkDayBetweenDay then returns 0.
	 */
	private Object getCalIndex(String date,List<String> dateList) {
	
		if(dateList.isEmpty()) {
			return 0;
		}
		int index = dateList.indexOf(date);
		//不在工作日历中
		if(index==-1) {
			String start = dateList.get(0);
			String end = dateList.get(dateList.size()-1);
			// Dates before the first entry or after the last entry map to -1 or size; only dates
			// strictly inside the range reach binarySearch.
			if(start.compareTo(date)>0) {
				return -1;
			}
			if(date.compareTo(end) > 0) {
				return dateList.size();
			}
			
			//不在开始或者结束索引段就是位于中间
			return binarySearch(date,dateList)+"";
		}
		return index;
	}
	
	/**
	 * Finds the index of the first entry greater than target. Callers guarantee list[0] < target <
	 * list[last] and that target is absent, so the list has at least two entries.
	 */
	private int binarySearch(String target,List<String> workCalendarList) {
		int minIndex=0;
		int maxIndex=workCalendarList.size()-1;
		// The loop keeps list[min] < target < list[max] until the two indexes are adjacent. For
		// example, with [01,03,05] and target 04, mid=1 gives min=1, and 2 is returned.
		while(minIndex!=maxIndex-1){
			//Get the middle index
			int middleIndex=(maxIndex+minIndex)/2;
			//get the middle value
			String middleValue=workCalendarList.get(middleIndex);
			//if middle value is greater than the target element
			if(middleValue.compareTo(target)>0){
				//set the max index to the "middleIndex"
				maxIndex=middleIndex;
			}
			else{
				//set the min index to "middleIndex"
				minIndex=middleIndex;
			}
		}
		//返回座位之后的索引
		return maxIndex;
		
	}					
	
	/**
	 * 计算起始时间加上耗时后的时间
	 * 
	 * @param startTime 
	 * @param durationTime 
	 * @return 结束日期
	 * */
	public Date calWorkEndDate(Date startTime,long durationTime) {
		// A duration of 0 returns the start unchanged; otherwise the duration is taken in
		// milliseconds of working time.
		if (durationTime == 0) {
			return startTime;
		}
		Date workEndDate = null;
		
		//工作日时间 - 格式化
		Date shortStartTime = formatShortStartDate(startTime);
		//有效工作时间
		Map daysMap = getValidDaysMap(durationTime);
		
		//天数
		long days = (Long)daysMap.get("days");
		//额外时间
		long extratime = (Long)daysMap.get("extratime");
		
		//需要补足的非工作日天数，依次叠加
		long makeUpDays = 0;
		
		// The afternoon end time on the start's own day; the whole-day count is then added to this
		// calendar date.
		Date onDayWorkEndDate = getOnDayWorkEndDate(shortStartTime, true);
		Date invalidEndDate = getValidDate(onDayWorkEndDate, days);
		
		// Counts non-working days among the days after the start day. Each such day pushes the end
		// date one more day forward.
		makeUpDays = calNeedMakeUpdays(shortStartTime, days);
		
		if(makeUpDays==0){
			
			workEndDate = invalidEndDate;
		}
		
		// Extending the end date can itself land on more rest days, so the newly added window is
		// rechecked until no further days are needed.
		while(makeUpDays > 0) {
			
			workEndDate = getValidDate(invalidEndDate, makeUpDays);
			shortStartTime = invalidEndDate;
			
			makeUpDays = calNeedMakeUpdays(shortStartTime, makeUpDays);
			
			invalidEndDate = workEndDate;
		}
		
		// The time still left on the start day (a full day minus what was worked by the start
		// time). Together with extratime, it is how far to walk back from the end of the final
		// day.
		long hadWorkedTime = workTimeInfo.getOneDayWorkTimeMilSec()-calWorkedTimeInDay(startTime);
		//需要减去的时间
		long needSubtractTime = hadWorkedTime + extratime;
		// Worked example with an 8-hour day and a 3-hour morning: a start at Mon 10:00 with 10 h
		// gives days=2 and extra=6 h, so end=Wed. needSubtract=7+6=13 h, which steps back to Tue
		// with 5 h left and yields Tue 12:00.
		Date planFinishTime = calLeftWorkedTimeInDay(workEndDate ,needSubtractTime);
		
		return planFinishTime;
	}
	
	/**
	 * Walks backwards from the end of date's working day. Amounts of a full day or less become the
	 * time into that day; larger amounts step back one calendar day and recurse with one day's
	 * time removed.
	 */
	private Date calLeftWorkedTimeInDay(Date date,long needSubtractTime) {
		
		long leftWorkTime = 0;
		
		// For need <= one day, leftWorkTime is how far past the morning start the result lies,
		// measured in working time.
		if(needSubtractTime<=workTimeInfo.getOneDayWorkTimeMilSec()) {
			leftWorkTime = workTimeInfo.getOneDayWorkTimeMilSec()-needSubtractTime;
		}else {
			leftWorkTime = needSubtractTime;
		}
		//上午工作时间
		long morningWorkTime = workTimeInfo.getMorningWorkTimeMilSec();
		BigDecimal bdLeftWorkTime = new BigDecimal(leftWorkTime);
		//分钟
		BigDecimal b1000 = new BigDecimal(1000);
		BigDecimal b60 = new BigDecimal(60);
		Date endWorkTime ;
		if(leftWorkTime<=morningWorkTime) {
			
			BigDecimal bdMinutes = bdLeftWorkTime.divide(b1000.multiply(b60),2,RoundingMode.HALF_UP);
			
			// Hours and minutes are both taken from the same millisecond count. The whole hours
			// come first and the remaining minutes next, both truncated. For example, 5,400,000 ms
			// gives hours 1 and minutes 90-60=30.
			BigDecimal bdHours = bdLeftWorkTime.divide(b1000.multiply(b60).multiply(b60),2,RoundingMode.HALF_UP);
			
			int hours = bdHours.intValue();
			
			BigDecimal bdValidMinutes = bdMinutes.subtract(new BigDecimal(hours).multiply(b60));
			int minutes = bdValidMinutes.intValue();
			
			// The result is the morning begin time plus the offset; minutes over 59 roll into the
			// next hour inside Calendar.add.
			endWorkTime = initOneDayWorkTime(date,workTimeInfo.getHourofbegintimeam() + hours, workTimeInfo.getMinofbegintimeam() + minutes);
			
			
			return endWorkTime;
		} else if(leftWorkTime>morningWorkTime && leftWorkTime<=workTimeInfo.getOneDayWorkTimeMilSec()){
			
			// Past the morning, the morning length is removed, and the remainder is counted from
			// the afternoon begin time.
			bdLeftWorkTime = bdLeftWorkTime.subtract(new BigDecimal(morningWorkTime));
			
			BigDecimal bdMinutes = bdLeftWorkTime.divide(b1000.multiply(b60),2,RoundingMode.HALF_UP);
			
			BigDecimal bdHours = bdLeftWorkTime.divide(b1000.multiply(b60).multiply(b60),2,RoundingMode.HALF_UP);
			
			int hours = bdHours.intValue();
			
			BigDecimal bdValidMinutes = bdMinutes.subtract(new BigDecimal(hours).multiply(b60));
			int minutes = bdValidMinutes.intValue();
			
			endWorkTime = initOneDayWorkTime(date,workTimeInfo.getHourofbegintimepm() + hours, workTimeInfo.getMinofbegintimepm() + minutes);
			
			return endWorkTime;
		}else {
			
			// Steps back exactly one calendar day, whether or not that day is a working day.
			Date preDate = getValidDate(date,-1);
			
			needSubtractTime = needSubtractTime - workTimeInfo.getOneDayWorkTimeMilSec();
			
			return calLeftWorkedTimeInDay(preDate,needSubtractTime);
		}
		
	}
	
	
	
	/**
	 * 计算天服务的结束时间
	 * @param date
	 * @param hour
	 * @param minute
	 * @return
	 */
	private Date initOneDayWorkTime(Date date,int hour,int minute) {
		
		// Builds midnight of the given date plus hour and minute offsets; null is returned
		// upstream if the date cannot be re-parsed.
		Date shortStartTime = formatShortStartDate(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(shortStartTime);
		cal.add(Calendar.HOUR, hour);
		cal.add(Calendar.MINUTE, minute);
		
		return cal.getTime();
	}
	
	/**
	 * 获取标准日期
	 * */
	private Date formatShortStartDate(Date startTime) {
		
		// A fresh formatter is created here rather than the shared field; the format and parse
		// round trip drops the time of day.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String shortStartTimeStr = format.format(startTime);
		//规定好的短格式--
		Date shortStartTime;
		try {
			shortStartTime = format.parse(shortStartTimeStr);
			return shortStartTime;
		} catch (ParseException e) {
			log.error("WorkDateUtil.formatShortStartDate解析异常:"+e.getMessage(),e);
		}
		
		return null;
	}
	
	/**
	 * Returns the afternoon end time on startTime's date; isShort=true means the caller has
	 * already truncated the date to midnight.
	 */
	private Date getOnDayWorkEndDate(Date startTime,boolean isShort) {
		
		if(!isShort) {
			
			startTime = formatShortStartDate(startTime);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(startTime);
		int hourofendtimepm = workTimeInfo.getHourofendtimepm();
		int minofendtimepm = workTimeInfo.getMinofendtimepm();
		cal.add(Calendar.HOUR, hourofendtimepm);
		cal.add(Calendar.MINUTE, minofendtimepm);
		
		return cal.getTime();
	}
	
	/**
	 * days is the duration divided by one working day, rounded up; extratime is the surplus of
	 * those whole days over the duration. For example, 10 h with an 8-hour day gives days=2 and
	 * extratime=6 h.
	 */
	private Map<String,Long> getValidDaysMap(long durationTime){
		
		Map<String,Long> map = new HashMap<>();
		//one day work time milliseconds
		BigDecimal oneDayTime = new BigDecimal(workTimeInfo.getOneDayWorkTimeMilSec());
		//取上限
		BigDecimal days = BigDecimal.valueOf(durationTime).divide(oneDayTime,RoundingMode.UP);
		//整天数对应的工作时间
		BigDecimal daysTime = days.multiply(new BigDecimal(workTimeInfo.getOneDayWorkTimeMilSec()));
		//相差时间
		BigDecimal extraTime = daysTime.subtract(BigDecimal.valueOf(durationTime));
		map.put("days", days.longValue());
		map.put("extratime", extraTime.longValue());
		
		return map;
	}
	
	/**
	 * Calendar days between two instants: the span is divided by 86,400,000 ms, rounded to two
	 * places, then truncated. For example, 36 h gives 1.50 and returns 1; a reversed order gives a
	 * negative result.
	 */
	public long calDaysBetweenDates(Date startTime,Date endTime) {
		
		long days = 0L;
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(startTime);
		long startTimeLong = cal.getTimeInMillis();
		
		cal.setTime(endTime);
		
		long endTimeLong = cal.getTimeInMillis();
		long spanTime = endTimeLong - startTimeLong;
		
		BigDecimal b1000 = new BigDecimal(1000);
		BigDecimal b60 = new BigDecimal(60);
		BigDecimal b24 = new BigDecimal(24);
		
		BigDecimal daysBg = new BigDecimal(spanTime).divide(b1000.multiply(b60).multiply(b60).multiply(b24),2,RoundingMode.HALF_UP);
		days = daysBg.longValue();
		return days;
	}
	/**
	 * 计算需要多补的日期
	 * @param startTime - 日期值为零点
	 * @param days 
	 * */
	private long calNeedMakeUpdays(Date startTime,long days){
		
		// The start day itself is not checked, because the first add moves to the following day
		// before testing.
		long makeUpDays = 0;
		
		Calendar cal = Calendar.getInstance();
        
		cal.setTime(startTime);
		
		// Checks each of the next `days` calendar days against the loaded lists; dates outside the
		// loaded range count as non-working.
		for(int i = 0;i<days;i++){
			
			cal.add(Calendar.DAY_OF_YEAR, 1);
			Date curDate = cal.getTime();
			
			if(isNotWorkDay(curDate)) {
				
				makeUpDays++;
			}
    	}
		return makeUpDays;
	}
	
	/**
	 * 获取make-up日期后的有效date
	 * */
	private Date getValidDate(Date date,long makeUpdays) {
		
		// Negative counts move backwards; the long is narrowed to int for Calendar.add.
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		
		cal.add(Calendar.DAY_OF_YEAR, (int)makeUpdays);
		
		return cal.getTime();
	}
	
	/**
	 * 判读是否周末
	 * 
	 * @param date
	 * @return
	 */
    public boolean isNotWeekend(Date date) {
    	
        Calendar cal = Calendar.getInstance();
        
        cal.setTime(date);
        
        // Uses the default time zone's day of week; only Saturday and Sunday are excluded.
        return ((cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)&& (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY));
        
    }
    
    private boolean isNotWorkDay(Date date) {
    	//"2019-01-01"
		String date_str = dateFormat.format(date);
		// A date counts as working if it appears in either half-day list, so half days are working
		// days here.
		return !(morning_workDateList.contains(date_str)||afternoon_workDateList.contains(date_str));
	}
    
    private boolean isHalfDay_AfternoonRest(Date date) {
    	//"2019-01-01"
		String date_str = dateFormat.format(date);
    	// True only for half days, which are stored in the morning list alone.
    	return morning_workDateList.contains(date_str) && !afternoon_workDateList.contains(date_str);
    }
    
    /**
     * 计算工作日已经工作时间
     * */
    private long calWorkedTimeInDay(Date date) {
    	long workTime = 0;
    	
    	dateFormat.format(date);
    	TimeIgnoretDate dateTime = new TimeIgnoretDate(date);
    	// Rest days and dates outside the loaded range contribute no worked time.
    	if(isNotWorkDay(date)) {
    		
    		return 0;
    	}
    	
    	// On a half day, the afternoon is ignored, so worked time is capped at the morning length.
    	if(isHalfDay_AfternoonRest(date)) {
    		
    		if(dateTime.before(workTimeInfo.getStartTimestampAM())) {
    			
    			workTime = 0;
    		}else if(dateTime.before(workTimeInfo.getEndTimestampAM())) {
    			
    			// The compareTo result against the period start is used as the elapsed
    			// milliseconds within that period.
    			workTime = dateTime.compareTo(workTimeInfo.getStartTimestampAM());
    		}else {
    			
    			workTime = workTimeInfo.getMorningWorkTimeMilSec();
    		}
    	}else {
    		
    		// On a full day, time in the lunch gap counts as the full morning; after the afternoon
    		// end, it counts as the whole day.
    		if(dateTime.before(workTimeInfo.getStartTimestampAM())) {
    			
    			workTime = 0;
    		}else if(dateTime.before(workTimeInfo.getEndTimestampAM())) {
    			
    			workTime = dateTime.compareTo(workTimeInfo.getStartTimestampAM());
    			
    		}else if(dateTime.before(workTimeInfo.getStartTimestampPM())) {
    			
    			workTime = workTimeInfo.getMorningWorkTimeMilSec();
    		}else if(dateTime.before(workTimeInfo.getEndTimestampPM())){
    			
    			workTime = workTimeInfo.getMorningWorkTimeMilSec() + dateTime.compareTo(workTimeInfo.getStartTimestampPM());
    			
    		}else {
    			
    			workTime = workTimeInfo.getOneDayWorkTimeMilSec();
    		}
    	}
    	
		return workTime;
    }
    
    /**
     * 计算工作日还剩余时间
     * @param date
     * */
    private long calSurplusTimeInDay(Date date) {
    	
    	// Mirror of calWorkedTimeInDay: working time left from the given instant to the end of
    	// that day, and 0 on non-working days.
    	long surplusTime = 0;
    	
    	TimeIgnoretDate dateTime = new TimeIgnoretDate(date);
    	if(isNotWorkDay(date)) {
    		
    		return 0;
    	}
    	
    	if(isHalfDay_AfternoonRest(date)) {
    		
    		if(dateTime.before(workTimeInfo.getStartTimestampAM())) {
    			
    			surplusTime = workTimeInfo.getMorningWorkTimeMilSec();
    			
    		}else if(dateTime.before(workTimeInfo.getEndTimestampAM())) {
    			
    			// On a half day at or after the morning end, neither branch applies, so the
    			// surplus stays 0.
    			surplusTime = workTimeInfo.getEndTimestampAM().compareTo(dateTime);
    		}
    		
    	}else {
    		
    		if(dateTime.before(workTimeInfo.getStartTimestampAM())){
    			
    			surplusTime = workTimeInfo.getOneDayWorkTimeMilSec();
    			
    		}else if(dateTime.before(workTimeInfo.getEndTimestampAM())){
    			
    			// Inside the morning, the surplus is the rest of the morning plus the whole
    			// afternoon length.
    			surplusTime = workTimeInfo.getEndTimestampAM().compareTo(dateTime) + workTimeInfo.getOneDayWorkTimeMilSec()-workTimeInfo.getMorningWorkTimeMilSec();
    			
    		}else if(dateTime.before(workTimeInfo.getStartTimestampPM())) {
    			
    			surplusTime = workTimeInfo.getOneDayWorkTimeMilSec() - workTimeInfo.getMorningWorkTimeMilSec();
    			
    		}else if(dateTime.before(workTimeInfo.getEndTimestampPM())) {
    			
    			// At or after the afternoon end, no branch matches, and 0 is returned.
    			surplusTime = workTimeInfo.getEndTimestampPM().compareTo(dateTime);
    		}
    	}
    	
    	return surplusTime; 
    }
    
    
    
	/**
	 * 返回上午任务所在工作日的下标 (单位：天)，不在列表中时格式：下标-0.5
	 * @param date
	 * @return
	 */
	public float getIndexFromList_morning(String date) {
		
		// Expects a yyyy-MM-dd string. A listed date returns its index; an unlisted date returns
		// the next listed index minus 0.5.
		float result = -1f;
		//下标从0开始
		int index = morning_workDateList.indexOf(date);
		if (index == -1) {
			try {
				Calendar now = strToCalendar(date);
				Calendar startDate = strToCalendar(morning_workDateList.get(0));
				Calendar endDate = strToCalendar(morning_workDateList.get(morning_workDateList.size() - 1));
				// 如果当前时间在有效工作日之前，返回-0.5
				if (now.before(startDate)) {
					// Before the first morning date the result is -0.5; after the last it is
					// size-0.5.
					result = -0.5f;
					return result;
				} 
				// 如果当前时间在有效工作日期之后，则为最后1天的0.5时间
				else if (now.after(endDate)) {
					result = (float) morning_workDateList.size() - 0.5f;
					return result;
				} else {
					// 当前时间在有效时间中间
					
					now.add(Calendar.DAY_OF_MONTH, 1);
					// Scans forward day by day for the next listed date. For example, with list
					// [03-01, 03-04] and date 03-02, 03-04 at index 1 gives 0.5.
					String temp = dateFormat.format(now.getTime());
					index = morning_workDateList.indexOf(temp);
					do {
						if (index == -1) {
							now.add(Calendar.DAY_OF_MONTH, 1);
							temp = dateFormat.format(now.getTime());
							index = morning_workDateList.indexOf(temp);
						} else {
							result = (float) index - 0.5f;
							return result;
						}
					} while (!now.after(endDate));
					log.info("寻找日期下标失败，当前时间：" + now.getTime() + ",endDate:" + endDate.getTime());
					// Reached only if no listed date turns up before passing the last entry.
					return -1f;
				}
			} catch (Exception e) {
				// Any failure, such as an empty list at get(0) or a malformed date string, is
				// logged and mapped to -1.
				log.error("WorkDateUtil.getIndexFromList_morning解析异常:"+e.getMessage(),e);
				result = -1f;
				return result;
			}
		} else {
			result = (float)index;
			return result;
		}

	}

	/**
	 * 返回下午任务所在工作日的下标 (单位：天)，不在列表中时格式：下标-0.5
	 * @param date
	 * @return
	 */
	public float getIndexFromList_afternoon(String date) {
		
		// Same lookup as getIndexFromList_morning but against the afternoon list, so half days are
		// never matched and are skipped over.
		float result = -1f;
		//下标从0开始
		int index = afternoon_workDateList.indexOf(date);
		if (index == -1) {
			try {
				Calendar now = strToCalendar(date);
				Calendar startDate = strToCalendar(afternoon_workDateList.get(0));
				Calendar endDate = strToCalendar(afternoon_workDateList.get(afternoon_workDateList.size() - 1));
				// 如果当前时间在有效工作日之前，返回-0.5
				if (now.before(startDate)) {
					result = -0.5f;
					return result;
				} 
				// 如果当前时间在有效工作日期之后，则为最后1天的0.5时间
				else if (now.after(endDate)) {
					result = (float) afternoon_workDateList.size() - 0.5f;
					return result;
				} else {
					// 当前时间在有效时间中间
					
					now.add(Calendar.DAY_OF_MONTH, 1);
					String temp = dateFormat.format(now.getTime());
					index = afternoon_workDateList.indexOf(temp);
					do {
						if (index == -1) {
							now.add(Calendar.DAY_OF_MONTH, 1);
							temp = dateFormat.format(now.getTime());
							index = afternoon_workDateList.indexOf(temp);
						} else {
							result = (float) index - 0.5f;
							return result;
						}
					} while (!now.after(endDate));
					log.info("寻找日期下标失败，当前时间：" + now.getTime() + ",endDate:" + endDate.getTime());
					return -1f;
				}
			} catch (Exception e) {
				log.error("WorkDateUtil.getIndexFromList_afternoon解析异常:"+e.getMessage(),e);
				result = -1f;
				return result;
			}
		} else {
			result = (float)index;
			return result;
		}

	}
    /**
     * 字符串类型的时间（日期）转成Date （天）
     * */
    public Date strToDate(String date) {
    	
		// Parses by fixed positions (year 0–4, month 5–7, day from 8) into midnight of the default
		// time zone.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
		cal.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8)));

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTime();
	}
    /**
     * 字符串类型的时间（日期）转成Calendar （天）
     * */
    public Calendar strToCalendar(String date) {
    	
		// Same positional parse as strToDate; the millisecond field is not cleared, so it keeps
		// the value from the current time.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
		cal.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8)));

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		
		return cal;
	}
   
    
    
}
