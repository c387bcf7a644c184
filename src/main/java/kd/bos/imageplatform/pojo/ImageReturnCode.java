/*
 * Carries the result for one image number as a status code, both strings, set through the only
 * constructor, which takes both values; toString emits them as an <Image imageNo="..."
 * status="..." /> element.
 */
package kd.bos.imageplatform.pojo;

public class ImageReturnCode {

	private String imageNo = "";
	// 影像编号

	private String status = "";
	// 返回代码

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ImageReturnCode(String imageNo, String status) {
		this.imageNo = imageNo;
		this.status = status;
	}

	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("<Image ");
		res.append("imageNo=\"").append(imageNo).append("\" ");
		res.append("status=\"").append(status).append("\" ");

		res.append("/>");

		return res.toString();
	}

}
