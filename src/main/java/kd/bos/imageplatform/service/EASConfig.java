/*
 * Holds the connection settings for an EAS system and loads them from the bas_easconfig record. It
 * also offers a login helper that returns a web-service context, or null if the login fails.
 * getConfig reads the settings and loginEAS starts the session through the shared
 * EasWebServiceClient instance.
 */
package kd.bos.imageplatform.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class EASConfig {

	private String IP;
	private String Port;
	private String UserName;
	private String Password;
	private String Solution;
	private String DataCenter;
	private String Language;
	private int DbType = 0; 
	private static final Log log = LogFactory.getLog(EASConfig.class);
	
	public String getIP() {
		return IP;
	}

	public void setIP(String iP) {
		IP = iP;
	}

	public String getPort() {
		return Port;
	}

	public void setPort(String port) {
		Port = port;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getSolution() {
		return Solution;
	}

	public void setSolution(String solution) {
		Solution = solution;
	}

	public String getDataCenter() {
		return DataCenter;
	}

	public void setDataCenter(String dataCenter) {
		DataCenter = dataCenter;
	}

	public String getLanguage() {
		return Language;
	}

	public void setLanguage(String language) {
		Language = language;
	}

	public int getDbType() {
		return DbType;
	}

	public void setDbType(int dbType) {
		DbType = dbType;
	}

	/**
	 * With a null filter, queryOne loads a single bas_easconfig record. If no record exists, or
	 * any listed field is null, the toString calls throw a NullPointerException.
	 */
	public static EASConfig getConfig() {
		ORM orm = ORM.create();
		DynamicObject easConfig = orm.queryOne("bas_easconfig", null);

		EASConfig eas = new EASConfig();
		eas.setIP(easConfig.get("ip").toString());
		eas.setLanguage(easConfig.get("language").toString());
		eas.setUserName(easConfig.get("username").toString());
		// dbtype must be numeric text, otherwise Integer.parseInt throws a NumberFormatException.
		eas.setDbType(Integer.parseInt(easConfig.get("dbtype").toString()));
		eas.setSolution(easConfig.get("solution").toString());
		eas.setPort(easConfig.get("port").toString());
		eas.setDataCenter(easConfig.get("datacenter").toString());
		eas.setPassword(easConfig.get("password").toString());
		return eas;

	}

	/**
	 * The login goes through EasWebServiceClient's shared instance, and this method does not read
	 * the eas argument's fields. Any exception is logged and null is returned, so callers must
	 * check the result.
	 */
	public static EASLoginProxyServiceStub.WSContext loginEAS(EASConfig eas) {

		EASLoginProxyServiceStub.WSContext result = null;
		try {
			
			EasWebServiceClient call =EasWebServiceClient.getInstance();
			result = call.callMethodForEASLogin();
			log.info("登陆EAS,返回结果:" + result.getUserName() + "," + result.getSlnName());

		} catch (Exception e) {

			log.error(e);

		}
		return result;

	}
}
