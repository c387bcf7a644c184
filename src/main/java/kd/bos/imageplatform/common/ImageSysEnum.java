/*
 * Image system types, each with a string code and a multilingual label, read through getValue and
 * getName. Each code matches its constant name except FPY_IMC, whose code is "IMC", so map a
 * stored code back with getValue, not valueOf. GXHC and NGXHC share a label key, as do DKWS and
 * DKWS_LINUX, so each pair shows the same name.
 */
package kd.bos.imageplatform.common;

public enum ImageSysEnum {
	DKWS("DKWS", new MultiLangEnumBridge("道可维斯","ImageSysEnum_0","bos-image-formplugin")),
	GXHC("GXHC", new MultiLangEnumBridge("国信合成","ImageSysEnum_1","bos-image-formplugin")),
	NGXHC("NGXHC", new MultiLangEnumBridge("国信合成","ImageSysEnum_1","bos-image-formplugin")),
	FPY("FPY", new MultiLangEnumBridge("发票云","ImageSysEnum_2","bos-image-formplugin")),
	EAS("EAS", new MultiLangEnumBridge("EAS","ImageSysEnum_3","bos-image-formplugin")),
	FPY_IMC("IMC", new MultiLangEnumBridge("星瀚发票云","ImageSysEnum_4","bos-image-formplugin")),
	DKWS_LINUX("DKWS_LINUX", new MultiLangEnumBridge("道可维斯","ImageSysEnum_0","bos-image-formplugin"));

	private String number;
	private MultiLangEnumBridge bridge = null;

	private ImageSysEnum(String number, MultiLangEnumBridge bridge) {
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
