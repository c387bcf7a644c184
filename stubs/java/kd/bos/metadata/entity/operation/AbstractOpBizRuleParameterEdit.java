package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's AbstractOpBizRuleParameterEdit: the plugin of an operation business rule's
 * parameter form; the designer checks the parameter, then stores the string it returns as the rule's parameter.
 */
public abstract class AbstractOpBizRuleParameterEdit extends AbstractFormPlugin {
    public abstract String getParameter();

    public boolean checkParameter() {
        return true;
    }
}
