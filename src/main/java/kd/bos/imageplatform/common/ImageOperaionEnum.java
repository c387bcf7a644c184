/*
 * Image operation types, each mapped by getValue to a string code from "0" (CREATE) to "6"
 * (ARCHIVE).
 */
package kd.bos.imageplatform.common;

public enum ImageOperaionEnum {
	CREATE("0"),
	DELETE("1"),
	PUSH("2"),
    RESCAN("3"),
	CANCELRESCAN("4"),
	AUDIT("5"),
	ARCHIVE("6");
	
	private String number;


	private ImageOperaionEnum(String number) {
		this.number = number;
	}

	public String getValue() {
		return number;
	}

}
