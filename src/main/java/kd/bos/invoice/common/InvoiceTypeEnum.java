/*
 * Defines a fixed set of invoice kinds, each pairing a numeric code string with a
 * MultiLangEnumBridge that loads its display name from the "bos-image-formplugin" resources in the
 * current language.
 */
package kd.bos.invoice.common;

import kd.bos.imageplatform.common.MultiLangEnumBridge;

public enum InvoiceTypeEnum {
  
  GENERALELECTRONICINVOICE("1", new MultiLangEnumBridge("普通电子发票", "InvoiceTypeEnum_0", "bos-image-formplugin")),
  GENERALPAPERINVOICE("3", new MultiLangEnumBridge("普通纸质发票", "InvoiceTypeEnum_1", "bos-image-formplugin")),
  PAPERSPECIALINVOICE("4", new MultiLangEnumBridge("专业纸质发票", "InvoiceTypeEnum_2", "bos-image-formplugin")),
  GENERALPAPERTICKETS("5", new MultiLangEnumBridge("普通纸质卷票", "InvoiceTypeEnum_3", "bos-image-formplugin")),
  MOTORVEHICLEINVOICE("12", new MultiLangEnumBridge("机动车发票", "InvoiceTypeEnum_4", "bos-image-formplugin")),
  USEDCARINVOICE("13", new MultiLangEnumBridge("二手车发票", "InvoiceTypeEnum_5", "bos-image-formplugin")),
  TOLLINVOICE("15", new MultiLangEnumBridge("通行费发票", "InvoiceTypeEnum_6", "bos-image-formplugin"));
  
  private String number;
  
  private MultiLangEnumBridge bridge = null;
  
  private InvoiceTypeEnum(String number, MultiLangEnumBridge bridge) {
    this.number = number;
    this.bridge = bridge;
  }
  
  /**
   * Returns the numeric code string (for example "15" for TOLLINVOICE), not the ordinal or the
   * constant name.
   */
  public String getValue() {
    return this.number;
  }
  
  /**
   * Loads the localized text on each call through the bridge, so the result follows the language
   * of the current request.
   */
  public String getName() {
    return this.bridge.loadKDString();
  }
}
