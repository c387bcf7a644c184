/*
 * After data binding, reads the "url" custom parameter that the mobile form was opened with and
 * loads that address into the "iframeap" frame control.
 */
package kd.bos.imageplatform.plugin.mobile;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class ViewInvoiceMobileFormPlugin extends AbstractMobFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String url = (String) formShowParameter.getCustomParam("url");
        IFrame iFrame = getControl("iframeap");
        iFrame.setSrc(url);
    }
}
