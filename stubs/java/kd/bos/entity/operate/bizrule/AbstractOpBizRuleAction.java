package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** Stand-in for the platform's AbstractOpBizRuleAction: an operation plugin run for a business rule the operation carries. */
public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
    private OpBizRule bizRule;

    public OpBizRule getBizRule() { return bizRule; }

    public void setOpBizRule(OpBizRule bizRule) { this.bizRule = bizRule; }
}
