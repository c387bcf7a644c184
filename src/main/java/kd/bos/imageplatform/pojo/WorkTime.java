/*
 * Models one working day as a morning and an afternoon span, each set by hour and minute fields,
 * and works out the worked milliseconds, the noon break and the worked hours. The first call to
 * calOneDayWorkTimeMilSec builds four time-of-day values from those fields, then measures morning,
 * afternoon and noon gaps between them. The derived getters run that calculation only while the
 * cached day total is still below 1, so later reads reuse the stored results.
 */
package kd.bos.imageplatform.pojo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class WorkTime {
     private long id;
     // 工作日工作小时数
    private  float hourOfWorkDate;
    // 工作日上午工作小时数
    private float hourOfMorningWorkDate;
    
   // 上午开始时间 hour
   private   int hourofbegintimeam;
   // 上午开始时间 min
   private   int minofbegintimeam;
   // 上午结束时间 hour
   private   int hourofendtimeam;
   // 上午结束时间 min
    private  int minofendtimeam;
    // 下午开始时间 hour
    private  int hourofbegintimepm;
    // 下午开始时间 min
  private    int minofbegintimepm;
  // 下午结束时间 hour
  private    int hourofendtimepm;
  // 下午结束时间 min
  private    int minofendtimepm;
    /**
     * These four are rebuilt from the hour and minute fields on every calculation, so values
     * passed to their setters are overwritten the next time calOneDayWorkTimeMilSec runs.
     */
    private TimeIgnoretDate startTimestampAM;
    private TimeIgnoretDate endTimestampAM;
    private TimeIgnoretDate startTimestampPM;
    private TimeIgnoretDate endTimestampPM;

    /**
     * Zero means "not yet calculated": while this stays below 1 every derived getter recalculates,
     * so a schedule whose total comes out zero or negative is recalculated on each call.
     */
    private long oneDayWorkTimeMilSec=0;
    private long morningWorkTimeMilSec=0;
    private long noonRestTimeMilSec=0;
    public long calOneDayWorkTimeMilSec() {
        startTimestampAM = new TimeIgnoretDate(hourofbegintimeam, minofbegintimeam, 0);
        endTimestampAM = new TimeIgnoretDate(hourofendtimeam, minofendtimeam, 0);
        startTimestampPM = new TimeIgnoretDate(hourofbegintimepm, minofbegintimepm, 0);
        endTimestampPM = new TimeIgnoretDate(hourofendtimepm, minofendtimepm, 0);

        // The compareTo result is used as a span in milliseconds, end minus start; for 08:30 to
        // 12:00 this gives 12600000.
        morningWorkTimeMilSec= (endTimestampAM.compareTo(startTimestampAM));
        // Adding 13:30 to 17:30 (14400000) to that morning gives a day of 27000000 milliseconds.
        oneDayWorkTimeMilSec = morningWorkTimeMilSec
                + (endTimestampPM.compareTo(startTimestampPM));

        // The noon break runs from the morning end to the afternoon start, so 12:00 to 13:30 gives
        // 5400000.
        noonRestTimeMilSec= (startTimestampPM.compareTo(endTimestampAM));
        // Milliseconds become hours rounded half-up to two places, so 27000000 / 3600000 gives
        // 7.50 and a 20-minute span gives 0.33.
        BigDecimal hourOfWorkDate = new BigDecimal(oneDayWorkTimeMilSec).setScale(2, RoundingMode.HALF_UP)
                .divide(new BigDecimal(3600000), 2, RoundingMode.HALF_UP);
        BigDecimal hourOfMorningWorkDate = new BigDecimal(morningWorkTimeMilSec).setScale(2, RoundingMode.HALF_UP)
                .divide(new BigDecimal(3600000), 2, RoundingMode.HALF_UP);
        this.hourOfWorkDate=hourOfWorkDate.floatValue();
        this.hourOfMorningWorkDate=hourOfMorningWorkDate.floatValue();
        return oneDayWorkTimeMilSec;
    }
    
    /**
     * The hour and minute setters do not reset the cached total, so after a first successful
     * calculation, changed times only take effect if calOneDayWorkTimeMilSec is called directly.
     */
    public long getOneDayWorkTimeMilSec() {
    	if(oneDayWorkTimeMilSec< 1)
    		calOneDayWorkTimeMilSec();
        return oneDayWorkTimeMilSec;
    }
    public long getMorningWorkTimeMilSec(){
    	if(oneDayWorkTimeMilSec < 1)
    		calOneDayWorkTimeMilSec();
		return morningWorkTimeMilSec;
   	 }
   public long getNoonRestTimeMilSec(){
   	if(oneDayWorkTimeMilSec < 1)
   		calOneDayWorkTimeMilSec();
		return noonRestTimeMilSec;
  	 }

	public float getHourOfWorkDate() {
		if(oneDayWorkTimeMilSec< 1)
   		calOneDayWorkTimeMilSec();
		
		return hourOfWorkDate;
	}
	/**
	 * Despite the name, this returns the morning hours computed above, not half of the day total.
	 */
	public float getHourOfHalfWorkDate() {
		if(oneDayWorkTimeMilSec< 1)
   		calOneDayWorkTimeMilSec();
		return hourOfMorningWorkDate;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
    public TimeIgnoretDate getStartTimestampAM() {
		return startTimestampAM;
	}
	public void setStartTimestampAM(TimeIgnoretDate startTimestampAM) {
		this.startTimestampAM = startTimestampAM;
	}
	public TimeIgnoretDate getEndTimestampAM() {
		return endTimestampAM;
	}
	public void setEndTimestampAM(TimeIgnoretDate endTimestampAM) {
		this.endTimestampAM = endTimestampAM;
	}
	public TimeIgnoretDate getStartTimestampPM() {
		return startTimestampPM;
	}
	public void setStartTimestampPM(TimeIgnoretDate startTimestampPM) {
		this.startTimestampPM = startTimestampPM;
	}
	public TimeIgnoretDate getEndTimestampPM() {
		return endTimestampPM;
	}
	public void setEndTimestampPM(TimeIgnoretDate endTimestampPM) {
		this.endTimestampPM = endTimestampPM;
	}
	public int getHourofbegintimeam() {
		return hourofbegintimeam;
	}
	public void setHourofbegintimeam(int hourofbegintimeam) {
		this.hourofbegintimeam = hourofbegintimeam;
	}
	public int getMinofbegintimeam() {
		return minofbegintimeam;
	}
	public void setMinofbegintimeam(int minofbegintimeam) {
		this.minofbegintimeam = minofbegintimeam;
	}
	public int getHourofendtimeam() {
		return hourofendtimeam;
	}
	public void setHourofendtimeam(int hourofendtimeam) {
		this.hourofendtimeam = hourofendtimeam;
	}
	public int getMinofendtimeam() {
		return minofendtimeam;
	}
	public void setMinofendtimeam(int minofendtimeam) {
		this.minofendtimeam = minofendtimeam;
	}
	public int getHourofbegintimepm() {
		return hourofbegintimepm;
	}
	public void setHourofbegintimepm(int hourofbegintimepm) {
		this.hourofbegintimepm = hourofbegintimepm;
	}
	public int getMinofbegintimepm() {
		return minofbegintimepm;
	}
	public void setMinofbegintimepm(int minofbegintimepm) {
		this.minofbegintimepm = minofbegintimepm;
	}
	public int getHourofendtimepm() {
		return hourofendtimepm;
	}
	public void setHourofendtimepm(int hourofendtimepm) {
		this.hourofendtimepm = hourofendtimepm;
	}
	public int getMinofendtimepm() {
		return minofendtimepm;
	}
	public void setMinofendtimepm(int minofendtimepm) {
		this.minofendtimepm = minofendtimepm;
	}
}
