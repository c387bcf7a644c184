/*
 * Holds one message's title, content, tag, recipient user ids, send time, type and notify type as
 * plain fields, set and read through simple accessors.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/** Stand-in for the platform's MessageInfo: one message-centre message. */
public class MessageInfo {
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private List<Long> userIds;
    private Date sendTime;
    private String type;
    private String notifyType;

    public ILocaleString getMessageTitle() { return messageTitle; }

    public void setMessageTitle(ILocaleString messageTitle) { this.messageTitle = messageTitle; }

    public ILocaleString getMessageContent() { return messageContent; }

    public void setMessageContent(ILocaleString messageContent) { this.messageContent = messageContent; }

    public void setMessageTag(ILocaleString messageTag) { this.messageTag = messageTag; }

    public List<Long> getUserIds() { return userIds; }

    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }

    public void setSendTime(Date sendTime) { this.sendTime = sendTime; }

    public void setType(String type) { this.type = type; }

    public String getNotifyType() { return notifyType; }

    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
}
