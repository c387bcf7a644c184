package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Stand-in for the platform's message centre: records the messages sent, for the platform's part to read. */
public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        return DBServiceHelper.genGlobalLongId();
    }

    /** Setup for the platform's part: the messages sent so far. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
