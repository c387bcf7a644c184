/*
 * Plain holder for the settings of the enabled image system: number and name, address parts (ip,
 * port, url), client credentials, the external ERP number and two capability flags. It has no
 * logic, and every field starts null until a setter is called.
 */
package kd.bos.image.pojo;

/** 启用的影像系统信息（影像系统配置 bas_imageconfig） */
public class ImageSysInfo {
	private String number;
	private String name;
	private String imageSysIp;
	private String imagePort;
	private String imageUrl;
	private String clientId;
	private String clientSecret;
	private String externalerpNumber;
	/**
	 * Boxed Boolean, so an unset flag is null rather than false, and unboxing it in a condition
	 * throws NullPointerException.
	 */
	private Boolean supportMobile;
	private Boolean supportMult;

	public String getNumber() { return number; }

	public void setNumber(String number) { this.number = number; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getImageSysIp() { return imageSysIp; }

	public void setImageSysIp(String imageSysIp) { this.imageSysIp = imageSysIp; }

	public String getImagePort() { return imagePort; }

	public void setImagePort(String imagePort) { this.imagePort = imagePort; }

	public String getImageUrl() { return imageUrl; }

	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	public String getClientId() { return clientId; }

	public void setClientId(String clientId) { this.clientId = clientId; }

	public String getClientSecret() { return clientSecret; }

	public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }

	public String getExternalerpNumber() { return externalerpNumber; }

	public void setExternalerpNumber(String externalerpNumber) { this.externalerpNumber = externalerpNumber; }

	public Boolean getSupportMobile() { return supportMobile; }

	public void setSupportMobile(Boolean supportMobile) { this.supportMobile = supportMobile; }

	public Boolean getSupportMult() { return supportMult; }

	public void setSupportMult(Boolean supportMult) { this.supportMult = supportMult; }
}
