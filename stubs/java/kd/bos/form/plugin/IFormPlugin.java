package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/** Stand-in for the platform's IFormPlugin: a plugin the form calls back (confirm boxes, closed child forms). */
public interface IFormPlugin {
    void confirmCallBack(MessageBoxClosedEvent event);

    void closedCallBack(ClosedCallBackEvent event);
}
