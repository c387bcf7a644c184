/*
 * Builds an Axiom header block: an Authentication element holding one SessionId child whose text
 * is the given session id, both in the same namespace with an empty prefix.
 */
package kd.bos.imageplatform.service;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public class HeaderOMElement {
    public static OMElement createHeaderOMElement(String sessionId){
        final OMFactory factory = OMAbstractFactory.getOMFactory();
        final OMNamespace SecurityElementNamespace = factory.createOMNamespace(
                "http://login.webservice.bos.example", "");

        OMElement authenticationOM = factory.createOMElement("Authentication",
                SecurityElementNamespace);

        // 创建会话ID元素
        OMElement sessionIdOM = factory.createOMElement("SessionId",
                SecurityElementNamespace);
        sessionIdOM.setText(sessionId);
        authenticationOM.addChild(sessionIdOM);
        return authenticationOM;
    }
}
