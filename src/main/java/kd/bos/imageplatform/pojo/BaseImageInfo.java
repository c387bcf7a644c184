/*
 * Holds the pairing of an image number with a bill number, plus a bill-number field and an isFPY
 * flag. All four are strings that start empty, so each getter returns "" rather than null until a
 * setter stores something else.
 */
package kd.bos.imageplatform.pojo;

/**
 * 影像基本信息-影像编号与单据ID的绑定管理类
 */

public class BaseImageInfo {

    /*
     * 影像基本信息，目前包含影像编号与单据ID
     */
    private String imageNo = "";
    private String billNo = "";
    private String billNumber = "";
    private String isFPY = "";

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getIsFPY() {
        return isFPY;
    }

    public void setIsFPY(String isFPY) {
        this.isFPY = isFPY;
    }

    /**
     * Renders an XML-like element with imageNo, billNo and billNumber as attributes, inserting the
     * values as-is; isFPY is not written.
     */
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("<Image ");
        res.append("imageNo=\"").append(imageNo).append("\" ");
        res.append("billNo=\"").append(billNo).append("\" ");
        res.append("billNumber=\"").append(billNumber).append("\" ");

        res.append("/>");

        return res.toString();
    }

}
