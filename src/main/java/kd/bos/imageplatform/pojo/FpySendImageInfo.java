/*
 * Extends SendImageInfo with three more string fields (bill type name, applier user name and
 * applier company number) and serializes the inherited and added values together into one XML-like
 * element.
 */
package kd.bos.imageplatform.pojo;

public class FpySendImageInfo extends SendImageInfo {

    /**
     * These three fields have no initializer, so they stay null until set, and toString then
     * prints the text null for them.
     */
    private String billTypeName;

    private String applierUserName;


    private String applierCompanyNum;

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getApplierUserName() {
        return applierUserName;
    }

    public void setApplierUserName(String applierUserName) {
        this.applierUserName = applierUserName;
    }

    public String getApplierCompanyNum() {
        return applierCompanyNum;
    }

    public void setApplierCompanyNum(String applierCompanyNum) {
        this.applierCompanyNum = applierCompanyNum;
    }

    /**
     * Builds one <Image .../> element by string concatenation, reading each inherited value
     * through the SendImageInfo getters and then the three local fields; values are inserted
     * as-is, and the attribute order is fixed by these append calls.
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("<Image ");
        res.append("imageNo=\"" + this.getImageNo() + "\" ");
        res.append("billNo=\"" + this.getBillNo() + "\" ");

        res.append("imageAllowScan=\"" + this.getImageAllowScan() + "\" ");
        res.append("imageExists=\"" + this.getImageExists() + "\" ");

        res.append("billStatus=\"" + this.getBillStatus() + "\" ");

        res.append("billAmount=\"" + this.getBillAmount() + "\" ");
        res.append("imageStatus=\"" + this.getImageStatus() + "\" ");

        res.append("applier=\"" + this.getApplier() + "\" ");
        res.append("billtype=\"" + this.getBilltype() + "\" ");

        res.append("applierCompany=\"" + this.getApplierCompany() + "\" ");
        res.append("imageLocationNo=\"" + this.getImageLocationNo() + "\" ");

        res.append("billNumber=\"" + this.getBillNumber() + "\" ");

        res.append("applierPhone=\"" + this.getApplierPhone() + "\" ");
        res.append("applierEmail=\"" + this.getApplierEmail() + "\" ");
        res.append("applierName=\"" + this.getApplierName() + "\" ");

        // The three fields declared in this subclass go between the inherited applier fields and
        // the trailing erpDataId and selfCreated attributes.
        res.append("billTypeName=\"" + this.getBillTypeName() + "\" ");
        res.append("applierUserName=\"" + this.getApplierUserName() + "\" ");
        res.append("applierCompanyNum=\"" + this.getApplierCompanyNum() + "\" ");

        res.append("erpDataId=\"" + this.getErpDataId() + "\" ");
        res.append("selfCreated=\"" + this.getSelfCreated() + "\" ");
        res.append("/>");

        return res.toString();
    }
}
