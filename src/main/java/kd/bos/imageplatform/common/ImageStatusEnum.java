/*
 * Image status values, each with a string code from "0" to "4" and a multilingual label. getValue
 * returns the code, and getName asks the bridge for the label text on every call.
 */
package kd.bos.imageplatform.common;

public enum ImageStatusEnum {
	NOIMAGE("0", new MultiLangEnumBridge("无影像","ImageStatusEnum_0","bos-image-formplugin")),
	UPLOADINGIMAGE("1", new MultiLangEnumBridge("上传影像中","ImageStatusEnum_1","bos-image-formplugin")),
	HASIMAGE("2",new MultiLangEnumBridge("影像已就绪","ImageStatusEnum_2","bos-image-formplugin")), 
	RESCANIAMGE("3", new MultiLangEnumBridge("退回重扫","ImageStatusEnum_3","bos-image-formplugin")),
	REUPLOADIMAGE("4", new MultiLangEnumBridge("影像重传","ImageStatusEnum_4","bos-image-formplugin"));

	private String number;
	private MultiLangEnumBridge bridge = null;

	private ImageStatusEnum(String number, MultiLangEnumBridge bridge) {
		this.number = number;
		this.bridge = bridge;
	}

	public String getValue() {
		return number;
	}

	public String getName() {
		return bridge.loadKDString();
	}

}
