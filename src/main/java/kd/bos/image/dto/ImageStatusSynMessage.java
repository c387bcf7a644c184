/*
 * Carries one bill-image mapping row's identity and image state as plain strings in a Serializable
 * form; transformFromDynamic builds it by copying six properties from the row.
 */
package kd.bos.image.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** 影像状态同步消息：影像映射数据的状态变化，发往 fi/kd.bos.imageplatform.service.status_update */
public class ImageStatusSynMessage implements Serializable {
	/**
	 * A fixed version keeps serialized messages compatible as long as the field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String imageState;
	private String billType;
	private String billId;
	private String imageNumber;
	private String billNumber;

	/**
	 * Reads id, imagestate, billtype, billid, imagenumber and billnumber with getString, so the
	 * message field names differ from the row's lowercase property keys; renaming a row property
	 * means changing the key here too.
	 */
	public static ImageStatusSynMessage transformFromDynamic(DynamicObject billImageMap) {
		ImageStatusSynMessage message = new ImageStatusSynMessage();
		message.setId(billImageMap.getString("id"));
		message.setImageState(billImageMap.getString("imagestate"));
		message.setBillType(billImageMap.getString("billtype"));
		message.setBillId(billImageMap.getString("billid"));
		message.setImageNumber(billImageMap.getString("imagenumber"));
		message.setBillNumber(billImageMap.getString("billnumber"));
		return message;
	}

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public String getImageState() { return imageState; }

	public void setImageState(String imageState) { this.imageState = imageState; }

	public String getBillType() { return billType; }

	public void setBillType(String billType) { this.billType = billType; }

	public String getBillId() { return billId; }

	public void setBillId(String billId) { this.billId = billId; }

	public String getImageNumber() { return imageNumber; }

	public void setImageNumber(String imageNumber) { this.imageNumber = imageNumber; }

	public String getBillNumber() { return billNumber; }

	public void setBillNumber(String billNumber) { this.billNumber = billNumber; }
}
