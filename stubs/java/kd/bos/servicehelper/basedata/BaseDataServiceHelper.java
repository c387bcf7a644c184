package kd.bos.servicehelper.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the platform's BaseDataServiceHelper: the work calendar of an org (bd_workcalendar), its days in the range. */
public class BaseDataServiceHelper {
    public DynamicObject getWorkCalendar(long orgId, Date startDate, Date endDate) {
        DynamicObject calendar = BusinessDataServiceHelper.loadSingle("bd_workcalendar", null,
                new QFilter[]{new QFilter("org", "=", orgId)});
        if (calendar != null) {
            calendar.getDynamicObjectCollection("dateentry").removeIf(day -> day.getDate("workdate") == null
                    || day.getDate("workdate").before(startDate) || day.getDate("workdate").after(endDate));
        }
        return calendar;
    }
}
