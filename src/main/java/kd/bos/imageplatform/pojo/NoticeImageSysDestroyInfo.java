/*
 * A request to destroy an image, carrying the image number, message, operator, and the user's
 * account, name and org id, all strings that start empty. toString renders the class name with
 * only imageNo, message and opreatePerson. The account, name and org id are therefore left out of
 * any text built from it.
 */
package kd.bos.imageplatform.pojo;

/** 通知影像系统销毁影像 **/
public class NoticeImageSysDestroyInfo extends NoticeImageSysBaseInfo {
	private String imageNo = "";
	private String message = "";
	private String opreatePerson = "";
	private String useraccount = "";
	private String username = "";
	private String orgId = "";

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOpreatePerson() {
		return opreatePerson;
	}

	public void setOpreatePerson(String opreatePerson) {
		this.opreatePerson = opreatePerson;
	}

	public String getUseraccount() {
		return useraccount;
	}

	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	@Override
	public String toString() {
		StringBuilder sbu = new StringBuilder(20);
		sbu.append(getClass().getName()).append(":{");
		// Each value is followed by a quote and a space. For example, imageNo A1 with everything
		// else empty gives "kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo:{imageNo:"A1"
		// message:"" opreatePerson:"" }".
		sbu.append("imageNo:\"").append(imageNo).append("\" ");
		sbu.append("message:\"").append(message).append("\" ");
		sbu.append("opreatePerson:\"").append(opreatePerson).append("\" ");
		sbu.append('}');
		return sbu.toString();
	}
}
