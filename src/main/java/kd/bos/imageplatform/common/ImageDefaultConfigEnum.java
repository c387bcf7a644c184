/*
 * Holds built-in default connection settings keyed by a number; getValue returns them as one
 * comma-joined string of number, ip, port and url, or null when no constant matches.
 */
package kd.bos.imageplatform.common;

public enum ImageDefaultConfigEnum {
	DKWS("DKWS","172.18.1.169","80",""),
	FPY("FPY","1.1.1.1","8080","");

	private String number;
	private String ip;
	private String port;
	private String url;

	

	private ImageDefaultConfigEnum(String number, String ip, String port, String url) {
		this.number = number;
		this.ip = ip;
		this.port = port;
		this.url = url;
	}

	private String getNumber() {
		return number;
	}

	private String getParams() {
		// Because url is empty for both constants, the joined string ends with a trailing comma
		// after the port.
		return String.join(",",number,ip,port,url);
	}
	public static String getValue(String number) {
		for(ImageDefaultConfigEnum config: ImageDefaultConfigEnum.values()) {
			if (config.getNumber().equals(number)) {
				return config.getParams();
            }
		}
		return null;
    }

}
