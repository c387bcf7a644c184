/*
 * Seeds remind rules, bill-image mappings, task-pool rows and workflow nodes, then runs
 * ImageExpireRemindTask. It inspects the messages captured by MessageCenterServiceHelper and the
 * rows written to bas_imageremindrecord and task_billimagemap. setUp empties every seeded table,
 * clears the captured messages and saves the two orgs, the user and the two form metas that rules
 * and mappings refer to. The helpers rule, image, task and workflowNode each save one kind of seed
 * row. Their arguments set the notice scene, calendar type, overdue days, remind cycle and scope.
 * The tests check which images are reminded, which rule applies, how often, and how overdue days
 * are counted.
 */
package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.imageplatform.util.WorkDateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Issue 10: the scheduler runs ImageExpireRemindTask over seeded rules, images, tasks and workflow nodes. */
class ImageExpireRemindTaskTest {
    /**
     * Milliseconds in one day, used by ago.
     */
    private static final long DAY = 86400000L;
    /**
     * The tests read this list after run, so they rely on it being the list the helper fills. It
     * is cleared in setUp so each test counts only its own messages.
     */
    private final List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
    private DynamicObject org;
    private DynamicObject org2;
    private DynamicObject user;
    private DynamicObject reimburse;
    private DynamicObject loan;

    @BeforeEach
    void setUp() {
        for (String table : new String[]{"t_task_billimagemap", "t_tk_task", "t_wf_task", "t_wf_execution", "t_bas_imageremind",
                "t_bas_imageremind_channel", "t_bas_imageremind_org", "t_bas_imageremind_bill", "t_bas_imageremindrecord",
                "t_bd_workcalendar", "t_bd_workcalendarentry", "t_msg_channel", "t_org_org", "t_meta_formdesign", "t_sec_user"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        sent.clear();
        org = save("bos_org", "number", "100", "name", "华东公司");
        org2 = save("bos_org", "number", "200", "name", "华南公司");
        user = save("bos_user", "number", "zhangsan", "name", "张三");
        reimburse = save("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单");
        loan = save("bos_formmeta", "number", "er_dailyloanbill", "name", "借款单");
    }

    @Test
    void overdueAtTheWorkflowNodeRemindsTheCreatorAndWritesBackTheEntryTime() {
        // Scene 1, calendar type 1, due after 3 days, cycle 1, no org or bill-type scope, sent by
        // email and sms.
        rule("{billno}超期", "1", "1", 3, 1, null, null, "email", "sms");
        Date entered = ago(5);
        String taskId = workflowNode("B1", entered);
        // B2 entered its node 1 day ago and is under the 3-day limit. Only B1, which entered 5
        // days ago, should produce a message.
        workflowNode("B2", ago(1));
        image("B1", "IMG1", "0", reimburse, org);
        image("B2", "IMG2", "0", reimburse, org);

        run();

        assertEquals(1, sent.size());
        MessageInfo msg = sent.get(0);
        assertEquals("BNO-B1超期", msg.getMessageTitle().toString());
        // The template fills in the bill number, form name, creator name, org name, the mapping's
        // fixed creation date and overdue days 5, in that order.
        assertEquals("BNO-B1超期\nBNO-B1 费用报销单 张三 华东公司 " + "2024-05-06" + " 5", msg.getMessageContent().toString());
        assertEquals(Collections.singletonList(user.getLong("id")), msg.getUserIds());
        assertEquals(new HashSet<>(Arrays.asList("email", "sms")), new HashSet<>(Arrays.asList(msg.getNotifyType().split(","))));
        DynamicObject record = QueryServiceHelper.queryOne("bas_imageremindrecord", "imagenumber,firstremind,messageid", null);
        assertEquals("IMG1", record.getString("imagenumber"));
        assertNotNull(record.getDate("firstremind"));
        assertNotNull(record.get("messageid"));
        DynamicObject map = QueryServiceHelper.queryOne("task_billimagemap", "enternodetime,wfprocessingid",
                new QFilter[]{new QFilter("billid", "=", "B1")});
        // The task writes the node entry time and the workflow task id back into the mapping row.
        assertEquals(entered.getTime(), map.getDate("enternodetime").getTime());
        assertEquals(taskId, map.getString("wfprocessingid"));
    }

    @Test
    void taskPoolAndRescanAreRemindedByNoticeScene() {
        // One rule for scene 1 scoped to the org, and one for scene 2 scoped to the reimburse
        // form.
        rule("待上传{billno}", "1", "1", 2, 1, org, null, "email");
        rule("退扫{billno}", "2", "1", 2, 1, null, reimburse, "email");
        // P1 is in pool 3 with image state 0 and is reminded under scene 1. P2 is in the same pool
        // but its image is in state 3 and gets no message. R1 is in pool 1 with task state 2 and
        // image state 3 and is reminded under scene 2.
        task("P1", "3", null, ago(3));
        image("P1", "IMG-P1", "0", reimburse, org);
        task("P2", "3", null, ago(3));
        image("P2", "IMG-P2", "3", reimburse, org);
        task("R1", "1", "2", ago(3));
        image("R1", "IMG-R1", "3", reimburse, org);

        run();

        assertEquals(new HashSet<>(Arrays.asList("待上传BNO-P1", "退扫BNO-R1")), titles());
        assertEquals(2, QueryServiceHelper.query("bas_imageremindrecord", "id", null).size());
    }

    @Test
    void theMostSpecificRuleWins() {
        // The four rules share limits and differ only in scope. Each image matches a different
        // most-specific rule. For example, S2 (loan form, first org) misses both bill-type rules
        // and falls to the org-only rule.
        rule("{billno} org+bill", "1", "1", 1, 1, org, reimburse, "email");
        rule("{billno} org", "1", "1", 1, 1, org, null, "email");
        rule("{billno} bill", "1", "1", 1, 1, null, reimburse, "email");
        rule("{billno} none", "1", "1", 1, 1, null, null, "email");
        Object[][] images = {{"S1", reimburse, org}, {"S2", loan, org}, {"S3", reimburse, org2}, {"S4", loan, org2}};
        for (Object[] i : images) {
            task((String) i[0], "3", null, ago(2));
            image((String) i[0], "IMG-" + i[0], "0", (DynamicObject) i[1], (DynamicObject) i[2]);
        }

        run();

        assertEquals(new HashSet<>(Arrays.asList("BNO-S1 org+bill", "BNO-S2 org", "BNO-S3 bill", "BNO-S4 none")), titles());
    }

    @Test
    void remindsAgainOnlyAfterTheRemindCycle() {
        // Due after 1 day, with a remind cycle of 2 days.
        rule("{billno}", "1", "1", 1, 2, null, null, "email");
        task("C1", "3", null, ago(3));
        image("C1", "IMG-C1", "0", reimburse, org);

        run();
        // A second run straight away sends nothing, because the cycle has not passed.
        run();
        assertEquals(1, sent.size());

        DynamicObject record = BusinessDataServiceHelper.load("bas_imageremindrecord", "id,latestremind,messageid", null)[0];
        Object firstId = record.get("messageid");
        // Backdating latestremind by 3 days puts it past the 2-day cycle. The next run reminds
        // again and updates the same record with a new time and message id.
        record.set("latestremind", ago(3));
        SaveServiceHelper.save(new DynamicObject[]{record});
        run();

        assertEquals(2, sent.size());
        DynamicObjectCollection records = QueryServiceHelper.query("bas_imageremindrecord", "latestremind,messageid", null);
        assertEquals(1, records.size());
        assertTrue(records.get(0).getDate("latestremind").getTime() > ago(1).getTime());
        assertNotEquals(firstId, records.get(0).get("messageid"));
    }

    @Test
    void workCalendarCountsOnlyWorkDays() {
        // Calendar type 2 with a limit of 2 days, checked against the work-calendar counts below.
        rule("{billno}", "1", "2", 2, 1, null, null, "email");
        // org: work, rest, rest, work, work, today (work) → 2 work days strictly between
        DynamicObject calendar = BusinessDataServiceHelper.newDynamicObject("bd_workcalendar");
        calendar.set("org", org.getLong("id"));
        // One entry per day from 5 days ago up to today: 1 marks a work day, 0 a rest day.
        String[] types = {"1", "0", "0", "1", "1", "1"};
        for (int i = 0; i < types.length; i++) {
            DynamicObject day = calendar.getDynamicObjectCollection("dateentry").addNew();
            day.set("datetype", types[i]);
            // Entry i is dated 5 - i days ago, so the last entry is today.
            day.set("workdate", midnight(5 - i));
        }
        SaveServiceHelper.save(new DynamicObject[]{calendar});
        // Checks that strToDate turns today's ISO date into local midnight, the same form the
        // calendar entries are stored in.
        assertEquals(midnight(0), new WorkDateUtil(org.getLong("id"), ago(7), new Date()).strToDate(LocalDate.now().toString()));
        task("W1", "3", null, midnight(5));
        image("W1", "IMG-W1", "0", reimburse, org);
        // org2 has no calendar: Monday to Friday, a week back is 4 work days (5 when today is a rest day)
        task("W2", "3", null, ago(7));
        image("W2", "IMG-W2", "0", reimburse, org2);

        run();

        DayOfWeek today = LocalDate.now().getDayOfWeek();
        // The expected W2 count depends on today's weekday.
        String weekBack = today == DayOfWeek.SATURDAY || today == DayOfWeek.SUNDAY ? "5" : "4";
        Map<String, String> dueDays = new HashMap<>();
        for (MessageInfo m : sent) {
            String content = m.getMessageContent().toString();
            // The overdue days are the last space-separated token of the content, because the
            // template ends with expireday.
            dueDays.put(m.getMessageTitle().toString(), content.substring(content.lastIndexOf(' ') + 1));
        }
        assertEquals("2", dueDays.get("BNO-W1"));
        assertEquals(weekBack, dueDays.get("BNO-W2"));
    }

    private void run() {
        // Runs the task once in the current request context with an empty parameter map.
        new ImageExpireRemindTask().execute(RequestContext.get(), new HashMap<>());
    }

    /**
     * Collects titles into a set so that comparisons do not depend on send order.
     */
    private HashSet<String> titles() {
        HashSet<String> titles = new HashSet<>();
        sent.forEach(m -> titles.add(m.getMessageTitle().toString()));
        return titles;
    }

    /**
     * Saves an enabled rule whose number and title are both title, with a fixed template that ends
     * with expireday. Each channel name becomes a new msg_channel row. A null ruleOrg or billType
     * leaves the rule unscoped on that side.
     */
    private void rule(String title, String scene, String calendarType, int expiredDay, int cycle,
                      DynamicObject ruleOrg, DynamicObject billType, String... channels) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bas_imageremind");
        rule.set("number", title);
        rule.set("enable", "1");
        rule.set("messagetitle", title);
        rule.set("messagetemplate", "{billno} {billtype} {proposer} {company} {createtime} {expireday}");
        rule.set("noticescene", scene);
        rule.set("calendartype", calendarType);
        rule.set("expiredday", expiredDay);
        rule.set("remindcycle", cycle);
        for (String channel : channels) {
            rule.getDynamicObjectCollection("msgchannel").addNew().set("fbasedataid", save("msg_channel", "number", channel, "name", channel));
        }
        if (ruleOrg != null) {
            rule.getDynamicObjectCollection("org").addNew().set("fbasedataid", ruleOrg);
        }
        if (billType != null) {
            rule.getDynamicObjectCollection("billtype").addNew().set("fbasedataid", billType);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    /**
     * Saves a mapping whose bill number is BNO- plus the bill id, so B1 gives BNO-B1. The bill
     * type is stored as the form's number and the org as its id string. createtime is fixed so the
     * message content is predictable, while modifytime is now.
     */
    private void image(String billId, String imageNumber, String state, DynamicObject billType, DynamicObject creatorOrg) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("task_billimagemap");
        map.set("billid", billId);
        map.set("billnumber", "BNO-" + billId);
        map.set("billtype", billType.getString("number"));
        map.set("imagenumber", imageNumber);
        map.set("imagestate", state);
        map.set("creatororgid", creatorOrg.getString("id"));
        map.set("creator", user);
        map.set("createtime", Date.from(LocalDate.of(2024, 5, 6).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        map.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{map});
    }

    /**
     * Saves a task-pool row whose create and modify times both equal time. The tests age an
     * image's task through this value.
     */
    private void task(String billId, String poolType, String state, Date time) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("task_task");
        task.set("billid", billId);
        task.set("pooltype", poolType);
        task.set("state", state);
        task.set("createtime", time);
        task.set("modifytime", time);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * Saves a workflow task of category SSCImageUploadNew and an execution whose current task
     * points to it, both in process instance 7. Returns the task id that the test expects to be
     * written back to the mapping.
     */
    private String workflowNode(String billId, Date entered) {
        DynamicObject task = save("wf_task", "businesskey", billId, "category", "SSCImageUploadNew");
        task.set("processinstanceid", 7L);
        task.set("createdate", entered);
        SaveServiceHelper.save(new DynamicObject[]{task});
        DynamicObject execution = save("wf_execution", "businesskey", billId, "suspensionstate", "1");
        execution.set("processinstanceid", 7L);
        execution.set("currenttaskid", task.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{execution});
        return task.getString("id");
    }

    private static Date ago(int days) {
        // days * DAY is computed in long, so ago(5) is the current time minus 432000000 ms.
        return new Date(System.currentTimeMillis() - days * DAY);
    }

    private static Date midnight(int daysAgo) {
        // Start of the day daysAgo days back in the system zone, the form used for the calendar's
        // workdate entries.
        return Date.from(LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
