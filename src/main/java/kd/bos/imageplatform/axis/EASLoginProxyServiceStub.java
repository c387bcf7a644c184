/*
 * Holds only the nested WSContext type, the session context of an EAS login: user, password,
 * solution and data centre names, and the session id. WSContext is a mutable bean filled by
 * setters.
 */
package kd.bos.imageplatform.axis;

/**
 * EAS 登录服务（EASLogin）客户端的会话上下文。登录请求由 EasWebServiceClient 以 SOAP 报文直接发送，
 * 应答由 XmlParseUtil.getWSContext 解析为 WSContext。
 */
public class EASLoginProxyServiceStub {

    public static class WSContext {
        private String userName;
        private String password;
        private String slnName;
        private String dcName;
        private String sessionId;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        /**
         * Password and data centre name can be set but have no getters, so once stored they are
         * not read back through this class.
         */
        public void setPassword(String password) {
            this.password = password;
        }

        public String getSlnName() {
            return slnName;
        }

        public void setSlnName(String slnName) {
            this.slnName = slnName;
        }

        public void setDcName(String dcName) {
            this.dcName = dcName;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
