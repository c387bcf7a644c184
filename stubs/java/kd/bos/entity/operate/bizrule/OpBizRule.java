package kd.bos.entity.operate.bizrule;

/** Stand-in for the platform's OpBizRule: a business rule on an operation, with its parameter JSON from the designer. */
public class OpBizRule {
    private String parameter;

    public String getParameter() { return parameter; }

    public void setParameter(String parameter) { this.parameter = parameter; }
}
