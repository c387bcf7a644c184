/*
 * Scheduled job that finds document images still waiting for upload or rescan past a configured
 * number of days, and sends message-center reminders to the bill creator. execute gathers
 * candidates from three sources: a workflow upload node, shared tasks awaiting upload, and shared
 * tasks in rescan. Each source is joined with the bill-image map, organisation names and form
 * names. Each row is matched to an enabled rule, and the elapsed natural or working days are
 * measured. The stages share the enabled-rule collection, which the rescan stage shrinks and
 * matchRule edits, plus a per-organisation working-calendar cache. expireRemind then sends first
 * or repeat reminders and saves remind records keyed by image number.
 */
package kd.bos.imageplatform.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import joptsimple.internal.Strings;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.imageplatform.util.WorkDateUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 影像超期消息提醒定时任务
 */
public class ImageExpireRemindTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ImageExpireRemindTask.class);

    /**
     * Formats enter-node and creation dates as year-month-day strings for the message text. One
     * instance is shared by every stage of a run.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 系统自然日历，2020-01-01 00:00:00
     */
    private static final Date START_CALENDAR = new Date(1577808000000L);

    /**
     * 只针对2020-01-01以后的影像，做超期提醒
     */
    private static final Date START_REMIND_TIME = new Date(1577808000000L);

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000. Natural-calendar checks multiply rule day
     * counts by it, so 3 days becomes 259,200,000 ms.
     */
    private static final long DAY_MILLs = 86400000;

    /**
     * 工作流相关表
     */
    private static final String WF_TASK = "wf_task";
    private static final String WF_EXECUTION = "wf_execution";

    /**
     * Field names read from wf_task and wf_execution. The task category selects upload-node tasks,
     * and the suspension state filters executions.
     */
    private static final String WF_TASK_CATEGORY = "category";
    private static final String WF_EXECUTION_SUSPENSIONSTATE = "suspensionstate";

    /**
     * Bill-image map entity and its fields. enternodetime is both read as the workflow-stage clock
     * and backfilled by fixBillImageMapData.
     */
    private static final String BILL_IMAGE_MAP = "task_billimagemap";
    private static final String ENTER_NODE_TIME = "enternodetime";
    private static final String IMAGE_NUMBER = "imagenumber";
    private static final String IMAGE_STATE = "imagestate";
    private static final String CALENDAR_TYPE = "calendartype";

    /**
     * Rule and remind-message keys. calExpireDay copies rule values under these same keys so that
     * expireRemind and sendMessage can read them back from the string map.
     */
    private static final String EXPIRE_DAY = "expiredday";
    private static final String REMIND_CYCLE = "remindcycle";

    private static final String MESSAGE_TEMPLATE = "messagetemplate";
    private static final String MESSAGE_TITLE = "messagetitle";
    private static final String MESSAGE_CHANNEL = "msgchannelnumber";
    private static final String MESSAGE_OBJECT = "messageobject";

    /**
     * Keys of the bill values that each collecting stage puts into a remind message and that
     * sendMessage substitutes into the template and title.
     */
    private static final String PROPOSER = "proposer";
    private static final String COMPANY = "company";
    private static final String BILL_TYPE_NAME = "billTypeName";
    private static final String BILL_NO = "billno";
    private static final String CREATE_TIME = "createTime";

    /**
     * Shared-task entity. pooltype and state choose which task rows the upload and rescan stages
     * join with.
     */
    private static final String TASK_TASK = "task_task";
    private static final String POOL_TYPE = "pooltype";
    private static final String TASK_STATE = "state";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        logger.info("影像超期提醒定时任务开始时间：" + System.currentTimeMillis());

        // stage1 获取启用的影像超期提醒配置
        DynamicObjectCollection enableImageRemindRule = SSCImageUtils.getEnableImageRemindRule();

        // With no enabled rule nothing is queried, no message is sent and no remind record is
        // saved.
        if (enableImageRemindRule == null || enableImageRemindRule.size() == 0) {
            logger.info("不存在启用的影像超期提醒规则");
            return;
        }

        // Cache of working calendars by organisation id. getWorkDateUtil fills it lazily, and
        // every stage plus expireRemind's repeat check reuses it within one run.
        Map<Long, WorkDateUtil> orgWorkCalendarMap = new HashMap<>(16);

        Map<String, Map<String, String>> remindMap = new HashMap<>(16);

        //stage2: 构建完工作流中影像上传节点需要通知的影像数据 <影像编号，提醒数据>
        Map<String, Map<String, String>> wfRemindMap = getWfRemindMap(enableImageRemindRule, orgWorkCalendarMap);
        logger.info("构建完工作流中影像上传节点需要通知的影像数据时间：" + System.currentTimeMillis());

        //stage3: 共享任务待上传环节需要通知 <影像编号，提醒数据>
        Map<String, Map<String, String>> taskRemindMap = getTaskWaitUploadImageRemindMap(enableImageRemindRule, orgWorkCalendarMap);

        // stage4: 影像退扫需要通知<影像编号，提醒数据>
        Map<String, Map<String, String>> rescanRemindMap = rescanRemindMap(enableImageRemindRule, orgWorkCalendarMap);

        // The merged map is keyed by image number. When one image appears in several stages, the
        // later putAll wins: a rescan entry replaces a shared-task entry, which replaces a
        // workflow entry. rescanRemindMap has to run after the other two stages, because it
        // removes non-rescan rules from the shared collection they match against.
        remindMap.putAll(wfRemindMap);
        remindMap.putAll(taskRemindMap);
        remindMap.putAll(rescanRemindMap);

        //stage5: 影像超期提醒
        expireRemind(remindMap, orgWorkCalendarMap);
        logger.info("完成影像超期提醒定时任务时间：" + System.currentTimeMillis());
    }

    /**
     * 影像退扫需要通知<影像编号，提醒数据>
     *
     * @param enableImageRemindRule 启用的规则
     */
    private Map<String, Map<String, String>> rescanRemindMap(DynamicObjectCollection enableImageRemindRule, Map<Long, WorkDateUtil> orgWorkCalendarMap) {
        // 不是退扫规则移除
        Iterator<DynamicObject> iterator = enableImageRemindRule.iterator();
        // Removes, in place, every rule whose notice scene lacks "2". This edits the same
        // collection execute passes to the other stages, so anything matched afterwards sees only
        // rescan rules. A rule whose noticescene is null would make contains throw here.
        while (iterator.hasNext()) {
            DynamicObject remindRule = iterator.next();
            String noticeScene = remindRule.getString("noticescene");
            if (!noticeScene.contains("2")) {
                iterator.remove();
            }
        }

        // An empty rule set only logs here. The queries below still run, but matchRule then finds
        // no rule for any row, so the returned map stays empty.
        if (enableImageRemindRule.isEmpty()) {
            logger.info("扫描共享影像退扫时，匹配规则中不包含退扫的规则，停止后续扫描。");
        }

        Map<String, Map<String, String>> remindMap = new HashMap<>(16);

        // 共享任务
        QFilter poolTypeFilter = new QFilter(POOL_TYPE, "=", "1");
        // Only tasks with pool type "1" and state "2" are joined. In this stage the overdue clock
        // starts from the task's modify time, not its creation time.
        QFilter stateFilter = new QFilter(TASK_STATE, "=", "2");
        // 退扫状态
        QFilter imageStateFilter = new QFilter(IMAGE_STATE, "in", new String[]{"3"});
        // 修改时间 >= 2020 ,退扫
        QFilter modifyTimeFilter = new QFilter("modifytime", ">=", START_REMIND_TIME);

        // Joins task rows to bill-image rows on billid. Organisations are then inner-joined on the
        // creator org id, so rows whose org is missing drop out. Form metadata is joined on the
        // bill type to supply the display name used in the message.
        try (DataSet taskRows = QueryServiceHelper.queryDataSet(
                "ImageExpireRemindTask_taskWaitUpload",
                TASK_TASK,
                "billid,modifytime as taskmodifytime",
                new QFilter[]{poolTypeFilter, stateFilter}, null);

             DataSet billImageRows = QueryServiceHelper.queryDataSet("ImageExpireRemindTask_wf_billImageMap",
                BILL_IMAGE_MAP,
                "id,billid,billtype,imagenumber,imagestate,billnumber,creatororgid,createtime,creator.name as creatorname,creator.id as creatorid",
                new QFilter[]{imageStateFilter, modifyTimeFilter}, null);

             DataSet mainDataRows = taskRows.join(billImageRows).on("billid", "billid")
                .select(new String[]{
                        "billid",
                        "billtype",
                        "imagenumber",
                        "taskmodifytime",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "creatorid"}).finish();

             DataSet orgRows = QueryServiceHelper.queryDataSet("bos_org",
                "bos_org",
                "TO_CHAR(id) as orgid,name as orgname",
                null, null);

             DataSet metaRows = QueryServiceHelper.queryDataSet(
                "bos_formmeta", "bos_formmeta",
                "number as metanumber,name as metaname", null, null);

             DataSet resultDataSet = mainDataRows.join(orgRows, JoinType.INNER).on("creatororgid", "orgid")
                .select(new String[]{
                        "billid",
                        "billtype",
                        "imagenumber",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "taskmodifytime",
                        "orgname",
                        "creatorid"}).finish()
                .join(metaRows).on("billtype", "metanumber")
                .select(new String[]{
                        "billid",
                        "billtype",
                        "imagenumber",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "taskmodifytime",
                        "orgname",
                        "metaname",
                        "creatorid",
                }).finish()) {

            // A single instant for the whole loop, so every row's working-day count is measured
            // against the same moment.
            Date now = new Date();
            int count = 0;
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();

                String billType = row.getString("billtype");
                String creatorOrgId = row.getString("creatororgid");
                String imageNumber = row.getString("imagenumber");
                String imageState = row.getString("imagestate");
                Date taskUpdateTime = row.getDate("taskmodifytime");
                // Counts every joined row, including those skipped below, for the summary log
                // line.
                count += 1;

                // Without a bill type or org no rule can be matched and no working calendar
                // chosen, so such rows are skipped.
                if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(creatorOrgId)) {
                    logger.info(imageNumber + "（共享任务待上传影像）影像映射维护表billType或creatorOrgId为空，不进行提醒");
                    continue;
                }

                // stage1 匹配对应的影像超期提醒规则
                DynamicObject remindRule = matchRule(billType, creatorOrgId, enableImageRemindRule, imageNumber, imageState);

                if (remindRule != null) {
                    // A matched rule still needs a start time. Without the task modify time the
                    // overdue days cannot be counted.
                    if (taskUpdateTime == null) {
                        logger.info(imageNumber + "未获取到共享任务更新时间，不提醒");
                        continue;
                    }

                    // stage2 计算该影像是否超期，返回提醒消息内容
                    Map<String, String> remindMsg = calExpireDay(remindRule, taskUpdateTime, orgWorkCalendarMap, imageNumber, creatorOrgId, now);
                    // calExpireDay returns only rule and timing fields, so the bill fields that
                    // sendMessage substitutes are added here. A later row with the same image
                    // number replaces the earlier entry.
                    if (remindMsg != null) {
                        remindMsg.put(IMAGE_NUMBER, imageNumber);
                        remindMsg.put(BILL_NO, row.getString("billnumber"));
                        remindMsg.put(BILL_TYPE_NAME, row.getString("metaname"));
                        remindMsg.put(PROPOSER, row.getString("creatorname"));
                        remindMsg.put(COMPANY, row.getString("orgname"));
                        remindMsg.put(CREATE_TIME, dateFormat.format(row.getDate("createtime")));

                        // 设置替换通知接收人
                        remindMsg.put("creatorId", row.getString("creatorid"));
                        // 设置日期计算类型
                        remindMsg.put(CALENDAR_TYPE, remindRule.getString(CALENDAR_TYPE));

                        remindMap.put(imageNumber, remindMsg);
                    }
                }
            }

            logger.info("共享任务处理中，影像退扫状态的任务数量为 ：" + count + "，需要提醒的任务数量为 ：" + remindMap.size());
        }

        return remindMap;
    }

    /**
     * 获取共享任务待上传影像环节提醒数据
     *
     * @param enableImageRemindRule 启用的规则
     * @param orgWorkCalendarMap    工作日历维护的工作日历缓存Map
     * @return K : 影像编号; V: 提醒消息实体
     */
    private Map<String, Map<String, String>> getTaskWaitUploadImageRemindMap(DynamicObjectCollection enableImageRemindRule,
                                                                             Map<Long, WorkDateUtil> orgWorkCalendarMap) {

        Map<String, Map<String, String>> remindMap = new HashMap<>(16);

        // 共享任务
        QFilter poolTypeFilter = new QFilter(POOL_TYPE, "=", "3");
        // Image states "0" and "3" are both collected, and matchRule later keeps each only if its
        // rule's notice scene covers that state. Unlike the rescan stage, task state is not
        // filtered, and the clock starts at the task's creation time.
        QFilter imageStateFilter = new QFilter(IMAGE_STATE, "in", new String[]{"0", "3"});
        QFilter modifyTimeFilter = new QFilter("modifytime", ">=", START_REMIND_TIME);

        // Same join chain as the rescan stage: tasks to bill-image rows on billid, then
        // organisation names through an inner join on the creator org, then form names through the
        // bill type.
        try (DataSet taskRows = QueryServiceHelper.queryDataSet(
                "ImageExpireRemindTask_taskWaitUpload",
                TASK_TASK,
                "billid,createtime as taskcreatetime",
                new QFilter[]{poolTypeFilter}, null);

             DataSet billImageRows = QueryServiceHelper.queryDataSet("ImageExpireRemindTask_wf_billImageMap",
                BILL_IMAGE_MAP,
                "id,billid,billtype,imagenumber,imagestate,billnumber,creatororgid,createtime,creator.name as creatorname,creator.id as creatorid",
                new QFilter[]{imageStateFilter, modifyTimeFilter}, null);

             DataSet mainDataRows = taskRows.join(billImageRows).on("billid", "billid")
                .select(new String[]{
                        "billid",
                        "billtype",
                        "imagenumber",
                        "taskcreatetime",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "creatorid"}).finish();

             DataSet orgRows = QueryServiceHelper.queryDataSet("bos_org",
                "bos_org",
                "TO_CHAR(id) as orgid,name as orgname",
                null, null);

             DataSet metaRows = QueryServiceHelper.queryDataSet(
                "bos_formmeta", "bos_formmeta",
                "number as metanumber,name as metaname", null, null);

             DataSet resultDataSet = mainDataRows.join(orgRows, JoinType.INNER).on("creatororgid", "orgid")
                .select(new String[]{
                        "billid",
                        "billtype",
                        "imagenumber",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "creatorid",
                        "taskcreatetime",
                        "orgname"}).finish()
                .join(metaRows).on("billtype", "metanumber")
                .select(new String[]{
                        "billid",
                        "billtype",
                        "imagenumber",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "taskcreatetime",
                        "orgname",
                        "metaname",
                        "creatorid",
                }).finish()) {

            // One reference instant shared by every row of this stage.
            Date now = new Date();
            int count = 0;
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();

                String billType = row.getString("billtype");
                String creatorOrgId = row.getString("creatororgid");
                String imageNumber = row.getString("imagenumber");
                String imageState = row.getString("imagestate");
                Date taskCreateTime = row.getDate("taskcreatetime");

                count += 1;
                // Rows without a bill type or org cannot match a rule. They are skipped but still
                // counted in the log total.
                if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(creatorOrgId)) {
                    logger.info(imageNumber + "（共享任务待上传影像）影像映射维护表billType或creatorOrgId为空，不进行提醒");
                    continue;
                }

                // stage1 匹配对应的影像超期提醒规则
                DynamicObject remindRule = matchRule(billType, creatorOrgId, enableImageRemindRule, imageNumber, imageState);

                if (remindRule != null) {
                    // Without the task creation time there is no start date for the overdue count.
                    if (taskCreateTime == null) {
                        logger.info(imageNumber + "未获取到共享任务创建时间，不提醒");
                        continue;
                    }

                    // stage2 计算该影像是否超期，返回提醒消息内容
                    Map<String, String> remindMsg = calExpireDay(remindRule, taskCreateTime, orgWorkCalendarMap, imageNumber, creatorOrgId, now);
                    // Adds the bill display values for the template. The last row seen for an
                    // image number wins.
                    if (remindMsg != null) {
                        remindMsg.put(IMAGE_NUMBER, imageNumber);
                        remindMsg.put(BILL_NO, row.getString("billnumber"));
                        remindMsg.put(BILL_TYPE_NAME, row.getString("metaname"));
                        remindMsg.put(PROPOSER, row.getString("creatorname"));
                        remindMsg.put(COMPANY, row.getString("orgname"));
                        remindMsg.put(CREATE_TIME, dateFormat.format(row.getDate("createtime")));

                        // 设置替换通知接收人
                        remindMsg.put("creatorId", row.getString("creatorid"));
                        // 设置日期计算类型
                        remindMsg.put(CALENDAR_TYPE, remindRule.getString(CALENDAR_TYPE));

                        remindMap.put(imageNumber, remindMsg);
                    }
                }
            }

            logger.info("共享任务中待上传影像环节，总任务数量：" + count + "需要提醒的任务数量 ：" + remindMap.size());
        }

        return remindMap;
    }

    /**
     * 构建完工作流中影像上传节点需要通知的影像数据 <影像编号，提醒数据>
     *
     * @param enableImageRemindRule 启用的规则
     * @param orgWorkCalendarMap    影像维护的组织时间杆map
     * @return K：影像编号； V：影像消息提醒消息实体
     */
    private Map<String, Map<String, String>> getWfRemindMap(DynamicObjectCollection enableImageRemindRule, Map<Long, WorkDateUtil> orgWorkCalendarMap) {

        Map<String, Map<String, String>> remindMap = new HashMap<>(16);

        // 获取停留在工作流影像上传节点的单据
        Map<String, Map<String, Object>> wfBillMap = getBillsFromWorkFlow();

        logger.info("停留在影像上传节点的流程实例个数：" + wfBillMap.size());

        // Bill-image rows are limited to states "0" and "3" and to rows modified from
        // START_REMIND_TIME on.
        QFilter imageStateFilter = new QFilter(IMAGE_STATE, "in", new String[]{"0", "3"});
        QFilter modifyTimeFilter = new QFilter("modifytime", ">=", START_REMIND_TIME);
        // Only rows whose billid is a key of wfBillMap are read, so bills not currently held at
        // the workflow upload node never reach matchRule.
        QFilter billIdFilter = new QFilter("billid", "in", wfBillMap.keySet());

        // 记录需要补写数据库中进入节点时间的数据
        Map<String, Map<String, Object>> noEnterNodeTimeMap = new HashMap<>(16);

        // Unlike the shared-task stages, the clock here is the row's own enternodetime. Both the
        // organisation join and the form-metadata join are inner, so rows lacking either name are
        // dropped.
        try (DataSet wfBillImageMapDataSet = QueryServiceHelper.queryDataSet(
                "ImageExpireRemindTask_wf_billImageMap",
                BILL_IMAGE_MAP,
                "id,billid,billtype,imagenumber,imagestate,billnumber,creatororgid,createtime,creator.name as creatorname,creator.id as creatorid,enternodetime",
                new QFilter[]{imageStateFilter, modifyTimeFilter, billIdFilter}, null);

             DataSet orgRows = QueryServiceHelper.queryDataSet("bos_org",
                "bos_org",
                "TO_CHAR(id) as orgid,name as orgname",
                null, null);

             DataSet metaRows = QueryServiceHelper.queryDataSet(
                "bos_formmeta", "bos_formmeta",
                "number as metanumber,name as metaname", null, null);

             DataSet resultDataSet = wfBillImageMapDataSet.join(orgRows, JoinType.INNER).on("creatororgid", "orgid")
                .select(new String[]{
                        "id",
                        "billid",
                        "billtype",
                        "imagenumber",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "enternodetime",
                        "orgname",
                        "creatorid"}).finish()
                .join(metaRows, JoinType.INNER).on("billtype", "metanumber")
                .select(new String[]{
                        "id",
                        "billid",
                        "billtype",
                        "imagenumber",
                        "imagestate",
                        "billnumber",
                        "creatororgid",
                        "createtime",
                        "creatorname",
                        "enternodetime",
                        "orgname",
                        "metaname",
                        "creatorid",
                }).finish()) {

            // One reference instant shared by every row of this stage.
            Date now = new Date();
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();

                String billType = row.getString("billtype");
                String billId = row.getString("billid");
                String creatorOrgId = row.getString("creatororgid");
                String imageNumber = row.getString("imagenumber");
                String imageState = row.getString("imagestate");
                Date enterNodeTime = row.getDate("enternodetime");

                // Rows without bill type or org cannot be matched to a rule or a calendar.
                if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(creatorOrgId)) {
                    logger.info(imageNumber + "影像映射维护表billType或creatorOrgId为空，不进行提醒");
                    continue;
                }

                // stage1 匹配对应的影像超期提醒规则
                DynamicObject remindRule = matchRule(billType, creatorOrgId, enableImageRemindRule, imageNumber, imageState);

                if (remindRule != null) {

                    // 【历史originImage中没维护进入节点，原有流程升级】
                    if (enterNodeTime == null) {
                        // When the stored enter-node time is empty, the workflow task's creation
                        // date from getBillsFromWorkFlow is used instead, and the bill is queued
                        // for backfill. If the bill is missing from wfBillMap the time stays null;
                        // calExpireDay then returns null, and nothing is sent or backfilled for
                        // it.
                        Map<String, Object> params = wfBillMap.get(billId);
                        if (params != null) {
                            enterNodeTime = (Date) params.get("enterNodeTime");
                            // A workflow task without a creation date leaves no start date, so the
                            // row is skipped.
                            if (enterNodeTime == null) {
                                logger.info(imageNumber + "未获取到进入节点时间");
                                continue;
                            }

                            // 记录需要补写数据库中进入节点时间的数据
                            noEnterNodeTimeMap.put(billId, params);
                        }

                        logger.info(imageNumber + "从工作流获取到接入节点时间 ：" + enterNodeTime);
                    }

                    // stage2 计算该影像是否超期，返回提醒消息内容
                    Map<String, String> remindMsg = calExpireDay(remindRule, enterNodeTime, orgWorkCalendarMap, imageNumber, creatorOrgId, now);
                    // Adds the bill display values for the template. The last row seen for an
                    // image number wins.
                    if (remindMsg != null) {
                        remindMsg.put(IMAGE_NUMBER, imageNumber);
                        remindMsg.put(BILL_NO, row.getString("billnumber"));
                        remindMsg.put(BILL_TYPE_NAME, row.getString("metaname"));
                        remindMsg.put(PROPOSER, row.getString("creatorname"));
                        remindMsg.put(COMPANY, row.getString("orgname"));
                        remindMsg.put(CREATE_TIME, dateFormat.format(row.getDate("createtime")));

                        // 设置替换通知接收人
                        remindMsg.put("creatorId", row.getString("creatorid"));
                        // 设置日期计算类型
                        remindMsg.put(CALENDAR_TYPE, remindRule.getString(CALENDAR_TYPE));

                        remindMap.put(imageNumber, remindMsg);
                    }
                }
            }

            // Backfill runs once, after the loop, and only for bills with a row that matched a
            // rule and had no stored enter-node time. Later runs then read the stored value
            // directly.
            if (!noEnterNodeTimeMap.isEmpty()) {
                fixBillImageMapData(noEnterNodeTimeMap);
            }
        }

        return remindMap;
    }

    /**
     * 获取工作流中待上传影像节点的单据（取都运行中状态）
     *
     * @return K:单据id, V:<流程进入节点时间，工作流任务taskId>
     */
    private Map<String, Map<String, Object>> getBillsFromWorkFlow() {
        // Only workflow tasks of category SSCImageUploadNew are considered.
        QFilter categoryFilter = new QFilter(WF_TASK_CATEGORY, "=", "SSCImageUploadNew");

        // Joins those tasks to executions with suspension state "1" whose current task id equals
        // the task id. Only tasks that are the current step of such an execution remain. The
        // task's createdate serves as the enter-node time, and its business key as the bill id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ImageExpireRemindTask_wfTask",
                WF_TASK,
                "id,processinstanceid as proinstid,businesskey as billid,createdate as enternodetime",
                new QFilter[]{categoryFilter}, null);
             DataSet runningProcess = QueryServiceHelper.queryDataSet("ImageExpireRemindTask_wfexecution",
                WF_EXECUTION,
                "processinstanceid,currenttaskid,businesskey",
                new QFilter[]{new QFilter(WF_EXECUTION_SUSPENSIONSTATE, "=", "1")}, null);
             DataSet resultDataSet = dataSet.join(runningProcess).on("id", "currenttaskid")
                     .select(new String[]{"id", "billid", "enternodetime"}).finish()) {

            Map<String, Map<String, Object>> billMap = new HashMap<>(16);

            while (resultDataSet.hasNext()) {
                Row next = resultDataSet.next();
                // Rows without a business key are dropped. If two tasks share one bill id, the
                // later row overwrites the earlier one.
                String billId = next.getString("billid");
                if (StringUtils.isNotEmpty(billId)) {

                    // Each value holds the enter-node time and the workflow task id.
                    // fixBillImageMapData writes both back to the bill-image map.
                    Map<String, Object> params = new HashMap<>(2);
                    params.put("enterNodeTime", next.getDate("enternodetime"));
                    params.put("taskId", next.getString("id"));

                    billMap.put(billId, params);
                }
            }

            return billMap;
        }
    }

    /**
     * 修复数据中数据（原有流程停留在影像上传环节对应的billImageMap 可能需要维护 enterNodeTime handlerTaskId）
     *
     * @param noEnterNodeTimeMap K:billId,V:<enterNodeTime,handlerTaskId>
     */
    private void fixBillImageMapData(Map<String, Map<String, Object>> noEnterNodeTimeMap) {
        // Loads every bill-image row of the given bills, whatever its image state and whether or
        // not its enternodetime is already set.
        Set<String> billIds = noEnterNodeTimeMap.keySet();
        QFilter billIdFilter = new QFilter("billid", "in", billIds);
        DynamicObject[] billImageMaps = BusinessDataServiceHelper.load(BILL_IMAGE_MAP, "id,billid,enternodetime,wfprocessingid", new QFilter[]{billIdFilter});

        // Every row of a bill receives that bill's workflow values: the enter-node time into
        // enternodetime and the task id into wfprocessingid. All rows are then saved in one call.
        for (DynamicObject billImage : billImageMaps) {
            String billId = billImage.getString("billid");
            Map<String, Object> params = noEnterNodeTimeMap.get(billId);
            if (params != null) {
                billImage.set(ENTER_NODE_TIME, params.get("enterNodeTime"));
                billImage.set("wfprocessingid", params.get("taskId"));
            }
        }

        SaveServiceHelper.save(billImageMaps);
    }

    /**
     * 匹配超期提醒影像提醒规则
     * 业务组织+单据类型 > 业务组织 > 单据类型 > 空
     *
     * @param billType           影像业务单据类型
     * @param creatorOrgId       影像业务组织
     * @param enableImageRemind  影像超期提醒规则
     * @param imageState         确认状态
     * @return 匹配到的单据类型billType影影超期提醒规则
     */
    private DynamicObject matchRule(String billType, String creatorOrgId, DynamicObjectCollection enableImageRemind,
                                    String imageNumber, String imageState) {
        DynamicObject remindRule = null;
        int priority = 0;
        int index = -1;
        // Scans every rule and scores the best fit: org plus bill type 40, org only 30, bill type
        // only 20, neither 10. A 40 match stops the loop. Org-only matches carry no priority
        // guard, so the last one found wins. Bill-type-only and catch-all matches keep the first
        // one found. Example: rules [catch-all, billtype X, org 5] for org 5 and bill X score 10,
        // then 20, then 30, and the org-only rule is picked.
        for (int i = 0; i < enableImageRemind.size(); i++) {
            DynamicObject rule = enableImageRemind.get(i);
            // An org id of "0" counts as no organisation, so such a rule applies to any org.
            String orgId = "0".equals(rule.getString("orgid")) ? null : rule.getString("orgid");
            String billTypeNumber = rule.getString("billtypenumber");
            if (orgId != null && billTypeNumber != null && orgId.equals(creatorOrgId) && billTypeNumber.equals(billType)) {
                index = i;
                priority = 40;
                break;
            } else if (orgId != null && billTypeNumber == null && orgId.equals(creatorOrgId)) {
                index = i;
                priority = 30;
            } else if (orgId == null && billTypeNumber != null && billTypeNumber.equals(billType) && priority < 20) {
                index = i;
                priority = 20;
            } else if (orgId == null && billTypeNumber == null && priority < 10) {
                index = i;
                priority = 10;
            }
        }

        // Zero means not even a catch-all rule fit this row.
        if (priority == 0) {
            logger.info(imageNumber + "未匹配到超期提醒规则，不提醒");
            return null;
        }

        remindRule = enableImageRemind.get(index);

        // 通知渠道处理
        Long remindId = remindRule.getLong("id");
        String messageChannel = remindRule.getString("msgchannelnumber");
        // The collection can hold several rows with the same rule id, each with its own channel.
        // When the chosen row's channel has no comma, the channels of all rows with that id are
        // gathered. If none already holds a comma, they are joined and written back into the
        // shared rule, so later matches reuse the joined value. Example: rows with id 7 carrying
        // channels a and b become "a,b" or "b,a", since a Set has no fixed order.
        if (!messageChannel.contains(",")) {
            Set<String> numberList = enableImageRemind.stream().filter(dynamicObject -> dynamicObject.getLong("id") == remindId)
                    .map(dynamicObject -> dynamicObject.getString("msgchannelnumber")).collect(Collectors.toSet());

            boolean joinComplete = false;
            for (String s : numberList) {
                if (s.contains(",")) {
                    joinComplete = true;
                    break;
                }
            }

            if (!joinComplete) {
                remindRule.set("msgchannelnumber", Strings.join(numberList, ","));
            }
        }

        // 【影像状态与规则是否匹配】
        String noticeScene = remindRule.getString("noticescene");
        // 确认状态 0：未确认；1：已确认；2：未勾选；3：退扫
        boolean isMatchState = false;
        // Only states "0" and "3" can match. Any other state leaves isMatchState false, so the row
        // is dropped even though a rule was found.
        if ("0".equals(imageState)) {
            isMatchState = noticeScene.contains("1");
        } else if ("3".equals(imageState)) {
            isMatchState = noticeScene.contains("2");
        }
        if (!isMatchState) {
            logger.info(imageNumber + "影像状态" + imageState + "与规则匹配不上，不提醒");
            return null;
        }

        return remindRule;
    }

    /**
     * 计算该影像是否超期
     *
     * @param remindRule           命中的超期提醒规则
     * @param calDate              计算日期
     * @param orgWorkDateUtilMap   组织工作日历杆
     * @param imageNumber          影像编号
     * @param orgId                日历组织ID
     * @param now                  当前时间
     * @return 提醒消息内容  null:不进行提醒; 有值进行提醒
     */
    private Map<String, String> calExpireDay(DynamicObject remindRule, Date calDate,
                                             Map<Long, WorkDateUtil> orgWorkDateUtilMap, String imageNumber, String orgId, Date now) {
        if (calDate == null) {
            logger.info("calExpireDay() 超期计算日期为空，不进行提醒");
            return null;
        }

        Map<String, String> remindMsg = new HashMap<>(8);

        // The rule's overdue limit, read as a whole number of days.
        long expiredDay = remindRule.getLong(EXPIRE_DAY);

        String calendarType = remindRule.getString(CALENDAR_TYPE);
        long currentTimeMills = System.currentTimeMillis();

        String dueDay = null;
        boolean hasExpired = false;
        // Calendar type "1" counts natural time. The image is overdue only when now is strictly
        // past calDate plus expiredDay days. dueDay is whole elapsed days, truncated. Example:
        // with expiredDay 3 and calDate 4.5 days ago, the image is overdue and dueDay is "4". At
        // exactly 3 days it is not yet overdue.
        if ("1".equals(calendarType)) {
            // 判断是否超期
            hasExpired = currentTimeMills > (expiredDay * DAY_MILLs) + calDate.getTime();
            dueDay = ((currentTimeMills - calDate.getTime()) / DAY_MILLs) + "";

            logger.info(imageNumber + "自然日历计算 ：超期天数【" + dueDay + "】，是否超期" + hasExpired);
        } else {
            // 工作日历计算
            WorkDateUtil workDateUtil = getWorkDateUtil(orgId, orgWorkDateUtilMap);
            // Any other calendar type uses the creator org's working calendar. Without one, no
            // reminder is produced for this image.
            if (workDateUtil == null) {
                logger.info(imageNumber + "影像对应工作日历组织" + orgId + "工作日历为空，不计算超期");
                return null;
            }

            // WorkDateUtil counts the working days from calDate to now. Here reaching the limit
            // already counts, so 3 working days against an expiredDay of 3 is overdue.
            int day = workDateUtil.calWorkDayBetweenDay(calDate, now);
            hasExpired = day >= expiredDay;
            dueDay = String.valueOf(day);

            logger.info(imageNumber + "工作日历组织【" + orgId + "】，超期" + day + "天，规则超期天数:" + expiredDay + "，是否超期 " + hasExpired);
        }

        // Not overdue: null tells the caller to skip this image.
        if (!hasExpired) {
            return null;
        }

        // Copies the rule settings and the timing into a string map. enternodetime holds the start
        // date as year-month-day. creatororgid lets expireRemind find the calendar again. dueDay
        // fills {expireday} in the template.
        remindMsg.put(MESSAGE_TEMPLATE, remindRule.getString(MESSAGE_TEMPLATE));
        remindMsg.put(MESSAGE_TITLE, remindRule.getString(MESSAGE_TITLE));
        remindMsg.put(EXPIRE_DAY, String.valueOf(expiredDay));
        remindMsg.put(MESSAGE_CHANNEL, remindRule.getString(MESSAGE_CHANNEL));
        remindMsg.put(MESSAGE_OBJECT, remindRule.getString(MESSAGE_OBJECT));
        remindMsg.put(REMIND_CYCLE, remindRule.getString(REMIND_CYCLE));
        remindMsg.put(ENTER_NODE_TIME, dateFormat.format(calDate));
        remindMsg.put("creatororgid", orgId);
        remindMsg.put("dueDay", dueDay);

        return remindMsg;
    }

    /**
     * 获取组织对应的工作日历
     *
     * @param orgId              组织ID
     * @param orgWorkDateUtilMap 缓存的组织工作时间杆
     * @return 组织对应的工作日历
     */
    private WorkDateUtil getWorkDateUtil(String orgId, Map<Long, WorkDateUtil> orgWorkDateUtilMap) {
        // orgId has to be a numeric string; anything else makes Long.valueOf throw.
        Long org = Long.valueOf(orgId);
        WorkDateUtil workDateUtil = orgWorkDateUtilMap.get(org);
        // Only successful lookups are cached. An org with no calendar is looked up again on every
        // call.
        if (workDateUtil == null) {
            // The calendar is requested for the span from START_CALENDAR to this moment.
            WorkDateUtil instance = WorkDateUtil.getInstance(org, START_CALENDAR, new Date());
            if (instance != null) {
                orgWorkDateUtilMap.put(org, instance);
                return instance;
            }
            return null;
        }

        return workDateUtil;
    }

    /**
     * 超期提醒
     *
     * @param imageRemindMap 需要提醒的集合 key :影像编号，value：提醒消息
     * @param orgWorkDateUtilMap 组织工作日历杆
     */
    private void expireRemind(Map<String, Map<String, String>> imageRemindMap, Map<Long, WorkDateUtil> orgWorkDateUtilMap) {
        Set<String> imageNumberSet = imageRemindMap.keySet();

        // The latest remind record of each image decides between a first reminder and a repeat
        // check.
        Map<String, DynamicObject> latestRemindTimeMap = SSCImageUtils.getLatestRemindTime(imageNumberSet);

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bas_imageremindrecord");

        List<DynamicObject> saveRecordList = new ArrayList<>(16);
        List<DynamicObject> updateRecordList = new ArrayList<>(16);

        // One instant serves as first remind time, latest remind time and the end of the
        // working-day count.
        Date now = new Date();
        for (Map.Entry<String, Map<String, String>> entry : imageRemindMap.entrySet()) {
            String imageNumber = entry.getKey();
            DynamicObject remindRecord = latestRemindTimeMap.get(imageNumber);
            Map<String, String> remindMsg = entry.getValue();
            // Each image is handled in its own try, so a failed send or a bad cycle value only
            // logs and skips that image. The record is added to a list only after sendMessage
            // returns, so a failed first reminder is retried as a first reminder on the next run.
            try {
                if (remindRecord == null) {
                    // stage1：为该影像新生成一条提醒记录
                    // stage2: 进行首次提醒，发送消息
                    Long msgId = sendMessage(remindMsg);

                    remindRecord = new DynamicObject(dt);
                    remindRecord.set(IMAGE_NUMBER, imageNumber);
                    remindRecord.set("firstremind", now);
                    remindRecord.set("latestremind", now);
                    remindRecord.set("messageid", msgId);

                    saveRecordList.add(remindRecord);

                    logger.info(imageNumber + "第一次提醒");
                } else {
                    // stage1：判断是否需要进行再次提醒（额定时间内没有上传，重复进行消息提醒）
                    // stage2：进行重复提醒，发送消息
                    Date latestRemindTime = remindRecord.getDate("latestremind");
                    String calendarType = remindMsg.get(CALENDAR_TYPE);
                    // A null or non-numeric cycle throws here and is caught below.
                    int cycleDay = Integer.parseInt(remindMsg.get(REMIND_CYCLE));
                    boolean remindFlag = false;

                    // Natural calendar: a repeat is due once more than cycleDay days have passed
                    // since the latest reminder. Example: with cycle 2 and the latest reminder 50
                    // hours ago, 50 exceeds 48 hours, so a reminder goes out. The int times long
                    // product is computed as long.
                    if ("1".equals(calendarType)) {
                        remindFlag = System.currentTimeMillis() > latestRemindTime.getTime() + (cycleDay * DAY_MILLs);

                    } else {
                        // Working calendar: a repeat is due when the working days since the latest
                        // reminder reach cycleDay. With no calendar for the org, no repeat is
                        // sent.
                        WorkDateUtil workDateUtil = getWorkDateUtil(remindMsg.get("creatororgid"), orgWorkDateUtilMap);
                        if (workDateUtil != null) {
                            int day = workDateUtil.calWorkDayBetweenDay(latestRemindTime, now);
                            remindFlag = day >= cycleDay;
                        }
                    }

                    // After a send, latestremind moves to now, so the next cycle is counted from
                    // this send.
                    if (remindFlag) {
                        Long msgId = sendMessage(remindMsg);

                        remindRecord.set("latestremind", now);
                        remindRecord.set("messageid", msgId);

                        updateRecordList.add(remindRecord);

                        logger.info(imageNumber + "达到重复提醒周期，进行提醒");
                    }
                }
            } catch (Exception e) {
                logger.error(imageNumber + "消息提醒异常：" + e.getMessage());
            }

        }
        // New and updated records are saved in two batches after the loop, so one image's failure
        // does not stop the other records from being stored.
        SaveServiceHelper.save(saveRecordList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(updateRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 消息发送
     *
     * @param remindMsg  消息元数据
     */
    private Long sendMessage(Map<String, String> remindMsg) {
        MessageInfo messageInfo = new MessageInfo();

        // Replaces each placeholder in the template with its message value, and the title gets the
        // same treatment. String.replace throws on a null replacement, for example a bill with no
        // number, and expireRemind catches and logs that.
        String contentValue = remindMsg.get(MESSAGE_TEMPLATE)
                .replace("{billno}", remindMsg.get(BILL_NO))
                .replace("{proposer}", remindMsg.get(PROPOSER))
                .replace("{company}", remindMsg.get(COMPANY))
                .replace("{billtype}", remindMsg.get(BILL_TYPE_NAME))
                .replace("{createtime}", remindMsg.get(CREATE_TIME))
                .replace("{expireday}", remindMsg.get("dueDay"));

        String titleValue = remindMsg.get(MESSAGE_TITLE)
                .replace("{billno}", remindMsg.get(BILL_NO))
                .replace("{proposer}", remindMsg.get(PROPOSER))
                .replace("{company}", remindMsg.get(COMPANY))
                .replace("{billtype}", remindMsg.get(BILL_TYPE_NAME))
                .replace("{createtime}", remindMsg.get(CREATE_TIME))
                .replace("{expireday}", remindMsg.get("dueDay"));

        // Content is the title, a newline, then the body, and the same text goes into all three
        // locales.
        ILocaleString content = new LocaleString();
        content.setLocaleValue_zh_CN(titleValue + "\n" + contentValue);
        content.setLocaleValue_zh_TW(titleValue + "\n" + contentValue);
        content.setLocaleValue_en(titleValue + "\n" + contentValue);

        ILocaleString title = new LocaleString();
        title.setLocaleValue_zh_CN(titleValue);
        title.setLocaleValue_zh_TW(titleValue);
        title.setLocaleValue_en(titleValue);

        //接受人列表
        ArrayList<Long> receivers = new ArrayList<>();
        // The single receiver is the creator id that the collecting stage put into the message. A
        // missing or non-numeric id makes Long.valueOf throw.
        receivers.add(Long.valueOf(remindMsg.get("creatorId")));

        //消息分类
        ILocaleString tag = new LocaleString();
        // The tag has only a zh_CN value, loaded from the resource bundle.
        tag.setLocaleValue_zh_CN(ResManager.loadKDString("通知", "ImageExpireRemindTask_0", "bos-image-formplugin"));

        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(receivers);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setType("message");
        messageInfo.setMessageTag(tag);
        // The notify type is the rule's channel string, which matchRule may have joined with
        // commas.
        String notifyType = remindMsg.get(MESSAGE_CHANNEL);
        logger.info("通知渠道类型：" + notifyType);
        messageInfo.setNotifyType(notifyType);
        // The returned message id is stored by expireRemind as messageid on the remind record.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

}
