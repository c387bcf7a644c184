/*
 * Edits the parameters of an operation business rule. The values of eight model fields are
 * gathered into a map and serialized as the rule's JSON parameter string. The four fields the rule
 * needs (bill number, applier, company and heterogeneid) are checked for blanks before the
 * parameter is accepted.
 */
package kd.bos.imageplatform.plugin.pc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

public class HeterogeneImageOpServiceConfigPlugin extends AbstractOpBizRuleParameterEdit {
	private static final String BILLNO = "billno";
	private static final String APPLIER = "applier";
	private static final String COMPANY = "company";
	private static final String BOS_IMAGE_FORMPLUGIN = "bos-image-formplugin";
	@Override
	public String getParameter() {
		// Each key matches the field name it is read from. Values go in as the model returns them,
		// so a blank optional field is still stored under its key.
		Map<String, Object> params = new HashMap<>();
	    params.put(BILLNO, this.getModel().getValue(BILLNO));
	    params.put("imagenumber", this.getModel().getValue("imagenumber"));
	    params.put(APPLIER, this.getModel().getValue(APPLIER));
	    params.put("raiser", this.getModel().getValue("raiser"));
	    params.put(COMPANY, this.getModel().getValue(COMPANY));
	    params.put("department", this.getModel().getValue("department"));
	    params.put("heterogeneid", this.getModel().getValue("heterogeneid"));
	    params.put("imagestatus", this.getModel().getValue("imagestatus"));
		return SerializationUtils.toJsonString(params);
	}
	
	@Override
	public boolean checkParameter() {
		// The checks run in a fixed order and stop at the first blank field, so only one tip is
		// shown at a time. If billno and company are both empty, only the bill number message
		// appears and false is returned.
		if (StringUtils.isBlank(this.getModel().getValue(BILLNO))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入单据编号字段标识","ImageOpServiceConfigPlugin_0",BOS_IMAGE_FORMPLUGIN));
			return false;
		}
		if (StringUtils.isBlank(this.getModel().getValue(APPLIER))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入申请人字段标识","ImageOpServiceConfigPlugin_1",BOS_IMAGE_FORMPLUGIN));
			return false;
		}
		if (StringUtils.isBlank(this.getModel().getValue(COMPANY))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入公司字段标识","ImageOpServiceConfigPlugin_2",BOS_IMAGE_FORMPLUGIN));
			return false;
		}
		if (StringUtils.isBlank(this.getModel().getValue("heterogeneid"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入异构单据ID字段标识","ImageOpServiceConfigPlugin_3",BOS_IMAGE_FORMPLUGIN));
			return false;
		}
		return true;
	}
}
