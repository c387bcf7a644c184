/*
 * Sends a message-center notice about a rescan of a bill's image. notice finds the image mapping
 * record by image number and takes its bill type and creator org. matchRule and checkRuleRight use
 * these to pick one enabled reminder rule for the given scenario. The rule then drives the rest:
 * its message object gives the recipients, its title and body templates are filled with names,
 * date and reason, and its channel numbers are joined before sendMessage hands everything to the
 * message center. Each lookup that finds nothing logs and returns, so no message is sent in those
 * cases.
 */
package kd.bos.imageplatform.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.imageplatform.util.BillImageFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.lang3.StringUtils;

public class ImageRescanNoticeHelper {
    private static final Log log = LogFactory.getLog(ImageRescanNoticeHelper.class);

    /**
     * 规则匹配
     * @param billType 单据类型编码
     * @param orgId 申请组织ID
     * @param msgScenario 通知场景
     * @return 满足条件的规则
     */
    private static DynamicObject matchRule(String billType, String orgId, String msgScenario) {
        // Rule bill rows are joined on the form metadata id, so the bill type code is first
        // resolved to that id; an unknown code ends matching with null.
        DynamicObject billTypeInfo = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[]{new QFilter("number", "=" ,billType)});
        if (billTypeInfo == null) {
            log.info("未找到" + billType + "的单据信息，无法匹配到提醒规则");
            return null;
        }
        Long dataId = null;
        // Starting at 0 lets any accepted priority (10, 20 or 30) win the first time, and a higher
        // one found later replaces it.
        Integer matchedPriority = 0;
        String billTypeId = billTypeInfo.getString("id");

        // 查询启用的提醒规则
        String querySql = "select a.fid,a.fnumber,a.fpriority,a.fmsgscenario,b.fbasedataid org ,c.fbasedataid billType from t_bas_rescanremind a "
                + "left join t_bas_rescanremind_org b on a.fid = b.fid and b.fbasedataid = ? "
                + "left join t_bas_rescanremind_bill c on a.fid = c.fid and c.fbasedataid = ? "
                + "where a.fenable = '1'";
        try (DataSet ds = DB.queryDataSet("bos.image.matchImageStrategy", DBRoute.of("sys"), querySql, new Object[]{Long.valueOf(orgId), billTypeId})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // A missing org join row comes back as null and is mapped to 0, so the checks
                // below can treat 0 as "rule not tied to this org".
                Long ruleOrgId = row.getLong("org") == null ? 0L : row.getLong("org");
                String ruleBillType = row.getString("billType");
                Integer priority = row.getInteger("fpriority");
                Long fid = row.getLong("fid");
                String messageScenario = row.getString("fmsgscenario");

                // The scenario column may hold several scenarios; a rule is kept only if its text
                // contains msgScenario as a substring.
                if (!messageScenario.contains(msgScenario)) {
                    continue;
                }
                // A row where both the org and the bill type joined is the most specific match, so
                // it is taken at once regardless of priority and the scan stops.
                if (ruleOrgId.longValue() != 0 && !StringUtils.isEmpty(ruleBillType)) {
                    // 组织与单据类型均匹配，直接使用该规则
                    dataId = fid;
                    break;
                } else if (checkRuleRight(ruleOrgId, ruleBillType, priority)){
                    // The strict comparison keeps the first row read when two accepted rules share
                    // a priority.
                    if (matchedPriority.intValue() < priority.intValue()) {
                        matchedPriority = priority;
                        dataId = fid;
                    }
                }
            }
        }
        if (dataId != null) {
            // Only the chosen rule is fully loaded, because notice needs its templates, message
            // object and channel entries.
            return BusinessDataServiceHelper.loadSingle(dataId, "bas_rescanremind");
        }
        return null;
    }

    /**
     * Pairs each rule kind with its required priority: no org and no bill type needs 10, bill type
     * only needs 20, org only needs 30, so a more specific rule outranks a general one.
     */
    private static boolean checkRuleRight(Long org, String billType, int priority) {
        return  org == 0 && StringUtils.isEmpty(billType) && priority == 10
                || org == 0 && !StringUtils.isEmpty(billType) && priority == 20
                || org != 0 && StringUtils.isEmpty(billType) && priority == 30;
    }

    public static void notice(String imageNo, String reason, String msgScenario, String rescanUser) {
        DynamicObject[] billImageInfos = new BillImageFacade().getMapObjbyImageNo(imageNo);
        if (billImageInfos == null || billImageInfos.length == 0) {
            log.info("未找到" + imageNo + "的影像映射维护记录");
            return;
        }
        // When one image number maps to several records, only the first is used.
        DynamicObject billImageInfo = billImageInfos[0];
        String imageNumber = billImageInfo.getString("imagenumber");
        String billNumber = billImageInfo.getString("billnumber");
        String billType = billImageInfo.getString("billtype");
        // The creator org id stays a string here; matchRule and buildMessage parse it with
        // Long.valueOf.
        String orgId = billImageInfo.getString("creatororgid");
        log.info(imageNumber + "对应的单据编号是" + billNumber);

        DynamicObject noticeRule = matchRule(billType, orgId, msgScenario);
        if (noticeRule == null) {
            return;
        }

        // 获取通知对象
        List<Long> userIds = targetUsers(noticeRule.getString("messageobject"), billImageInfo);
        // The list can be empty when the message object selects neither recipient, or selects only
        // the scan user and that user is missing or is id 1.
        if (userIds.size() == 0) {
            log.info("未找到通知对象，通知处理结束");
            return;
        }

        // 获取消息内容
        String[] message = buildMessage(noticeRule.getString("messagetitle"), noticeRule.getString("messagetemplate"), billImageInfo, reason, rescanUser);

        DynamicObjectCollection messageChannels = noticeRule.getDynamicObjectCollection("messagechannel");
        // Each channel entry's base data number is collected and joined with commas, so channels
        // "a" and "b" give the notify type "a,b".
        List<String> channelNumberList = messageChannels.stream().map(e -> {
            DynamicObject basedataid = e.getDynamicObject("fbasedataid");
            return basedataid.getString("number");
        }).collect(Collectors.toList());
        String notifyType = String.join(",", channelNumberList);

        // 触发通知
        String messageTitle = message[0];
        String messageContent = message[1];
        sendMessage(messageTitle, messageContent, notifyType, userIds);
    }

    /**
     * Looks up both names in one user query, then the creator org name and the form name, and
     * fills the same seven placeholders in both templates. A user not found leaves that name
     * empty. rescanUser must be a numeric id string.
     */
    private static String[] buildMessage(String titleTemplate, String contentTemplate, DynamicObject billImageInfo, String reason, String rescanUser) {
        List<Long> userIds = new ArrayList<>(2);
        userIds.add(Long.valueOf(rescanUser));
        Long creatorId = billImageInfo.getDynamicObject("creator").getLong("id");
        userIds.add(creatorId);
        DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in" ,userIds)});
        String rescanUserName = "";
        String proposerName = "";
        for (DynamicObject user: userInfos) {
            Long userId = user.getLong("id");
            // rescanUser is a string, so ids are compared as text; if the rescan user is also the
            // creator, one row sets both names.
            if (String.valueOf(userId).equals(rescanUser)) {
                rescanUserName = user.getString("name");
            }
            if (userId.equals(creatorId)) {
                proposerName = user.getString("name");
            }
        }

        String billNo = billImageInfo.getString("billnumber");
        Date createTime = billImageInfo.getDate("createtime");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String createTimeStr = dateFormat.format(createTime);
        Long orgId = Long.valueOf(billImageInfo.getString("creatororgid"));
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
        String orgName = orgInfo.getString("name");

        String billType = billImageInfo.getString("billtype");
        DynamicObject billTypeInfo = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[]{new QFilter("number", "=" ,billType)});
        String billTypeName = billTypeInfo.getString("name");

        // String.replace substitutes every occurrence, and placeholders not listed here stay in
        // the text as written.
        String contentValue = contentTemplate.replace("{proposer}", proposerName).replace("{company}", orgName)
                .replace("{billtype}", billTypeName).replace("{createtime}", createTimeStr)
                .replace("{billno}", billNo).replace("{user}", rescanUserName).replace("{reason}", reason);
        String titleValue = titleTemplate.replace("{proposer}", proposerName).replace("{company}", orgName)
                .replace("{billtype}", billTypeName).replace("{createtime}", createTimeStr)
                .replace("{billno}", billNo).replace("{user}", rescanUserName).replace("{reason}", reason);
        // The title comes first and the content second, matching how notice reads indexes 0 and 1.
        return new String[]{titleValue, contentValue};
    }

    /**
     * Selects recipients by testing the message object for the codes "0" (bill creator) and "1"
     * (next scan user); for example, "0,1" yields the creator, then the scan user.
     */
    private static List<Long> targetUsers(String messageObject, DynamicObject billImageInfo) {
        List<Long> userIdList = new ArrayList<>();
        if (messageObject.contains("0")) {
            userIdList.add(Long.valueOf(billImageInfo.getDynamicObject("creator").getLong("id")));
        }
        if (messageObject.contains("1")) {
            DynamicObject scanUser = billImageInfo.getDynamicObject("nextscanuserid");
            // These early returns only skip the scan user; a creator added above stays in the
            // list.
            if (scanUser == null) {
                log.info("扫描员为空");
                return userIdList;
            }
            Long scanUserId = scanUser.getLong("id");
            // User id 1 is never notified as the scan user.
            if (scanUserId.equals(1L)) {
                log.info("扫描员是administrator，不通知");
                return userIdList;
            }
            // Stops the same person from being added twice when the creator is also the scan user.
            if (userIdList.contains(scanUserId)) {
                log.info("申请人与扫描员是同一个人");
                return userIdList;
            } else {
                userIdList.add(scanUserId);
            }
        }
        return userIdList;
    }

    /**
     * 发送消息
     */
    private static void sendMessage(String title, String content, String notifyType, List<Long> userIds){
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue_zh_CN(ResManager.loadKDString("通知", "ImageExpireRemindTask_0", "bos-image-formplugin"));
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString(content));
        messageInfo.setUserIds(userIds);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setType("message");
        messageInfo.setMessageTag(tag);
        messageInfo.setNotifyType(notifyType);
        Long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        log.info("消息写入工作流队列，msgId = " + msgId);
    }
}
