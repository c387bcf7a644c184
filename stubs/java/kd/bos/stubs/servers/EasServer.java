package kd.bos.stubs.servers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import org.dom4j.Element;

/**
 * Replacement of the EAS web services the image module calls:
 * <ul>
 * <li>/ormrpc/services/EASLogin: SOAP login(userName, password, slnName, dcName, language, dbType, authPattern);
 * answers &lt;loginReturn&gt; with userName, password, slnName, dcName and sessionId leaves, the sessionId empty
 * when the user name or password is wrong.</li>
 * <li>/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade: imageRescan and imageCancelRescan(arg0, imageNo, billId,
 * easUserId).</li>
 * <li>/ormrpc/services/WSSSCImageBaseServiceFacade: imageReady(json) where json.SynEasImageMap is
 * "SynEasImageMap" (the image map of a bill: kept), "viewImage" (answers the view URL) or "deleteImage".</li>
 * </ul>
 * Facade calls are RPC (Axis 1 rpc/encoded or Axis2 RPC): the body element is the method, its children the
 * arguments in order; the answer is &lt;{method}Response&gt;&lt;{method}Return&gt;text&lt;/…&gt;. They need a
 * SOAP header leaf SessionId, or a JSESSIONID cookie, holding a session this server gave; otherwise, and for a
 * number not held or a state that refuses the call, the answer is a SOAP fault.
 */
public class EasServer extends ReplacementServer {
    private final String userName;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public EasServer(String userName, String password) {
        this.userName = userName;
        this.password = password;
        route("/ormrpc/services/EASLogin", "text/xml; charset=utf-8", request -> login(Soap.operation(request.body)));
        route("/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade", "text/xml; charset=utf-8", this::facade);
        route("/ormrpc/services/WSSSCImageBaseServiceFacade", "text/xml; charset=utf-8", this::facade);
    }

    /** The port the server listens on (bas_easconfig keeps ip and port apart). */
    public String port() {
        return url().substring(url().lastIndexOf(':') + 1);
    }

    private String login(Element login) {
        Map<String, String> params = Soap.leaves(login);
        String sessionId = "";
        if (userName.equals(params.get("userName")) && password.equals(params.get("password"))) {
            sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
        }
        StringBuilder context = new StringBuilder();
        for (String leaf : new String[]{"userName", "password", "slnName", "dcName"}) {
            context.append('<').append(leaf).append('>').append(Soap.escape(params.get(leaf))).append("</").append(leaf).append('>');
        }
        context.append("<sessionId>").append(sessionId).append("</sessionId>");
        return Soap.answer("<ns1:loginResponse xmlns:ns1=\"http://login.webservice.bos.kingdee.com\"><loginReturn>"
                + context + "</loginReturn></ns1:loginResponse>");
    }

    private String facade(Request request) {
        Element envelope = Soap.envelope(request.body);
        Element header = Soap.part(envelope, "Header");
        String sessionId = header == null ? null : Soap.leaves(header).get("SessionId");
        if (sessionId == null && request.cookie != null && request.cookie.startsWith("JSESSIONID=")) {
            sessionId = request.cookie.substring("JSESSIONID=".length());
        }
        if (sessionId == null || !sessions.contains(sessionId)) {
            throw Soap.fault("会话无效，请重新登录");
        }
        Element method = Soap.operation(request.body);
        List<Element> args = method.elements();
        String name = method.getName();
        String result;
        if ("imageReady".equals(name)) {
            result = imageReady(JSONObject.parseObject(args.get(0).getTextTrim()));
        } else if ("imageRescan".equals(name) || "imageCancelRescan".equals(name)) {
            result = rescan(name, args.get(1).getTextTrim(), args.get(3).getTextTrim());
        } else {
            throw Soap.fault("未知方法：" + name);
        }
        return Soap.answer("<" + name + "Response xmlns=\"" + method.getNamespaceURI() + "\"><" + name
                + "Return xsi:type=\"xsd:string\">" + Soap.escape(result) + "</" + name + "Return></" + name + "Response>");
    }

    private String imageReady(JSONObject message) {
        String kind = message.getString("SynEasImageMap");
        String imageNo = message.getString("imagenumber");
        if ("SynEasImageMap".equals(kind)) {
            ImageStore.Image image = ImageStore.create(imageNo);
            for (Map.Entry<String, Object> field : message.entrySet()) {
                if (field.getValue() != null) {
                    image.data.put(field.getKey(), String.valueOf(field.getValue()));
                }
            }
            image.operations.add(kind);
            return "1";
        }
        ImageStore.Image image = ImageStore.get(imageNo);
        if (image == null) {
            throw Soap.fault("影像编码不存在：" + imageNo);
        }
        if ("viewImage".equals(kind)) {
            image.operations.add(kind);
            return url() + "/easweb/imageView.jsp?imagenumber=" + imageNo + "&easuserid=" + message.getString("easuserid");
        }
        if ("deleteImage".equals(kind)) {
            ImageStore.remove(imageNo);
            image.operations.add(kind);
            return "1";
        }
        throw Soap.fault("未知的影像同步类型：" + kind);
    }

    private String rescan(String method, String imageNo, String easUserId) {
        ImageStore.Image image = ImageStore.get(imageNo);
        if (image == null) {
            throw Soap.fault("影像编码不存在：" + imageNo);
        }
        boolean rejected = ImageStore.REJECTED.equals(image.state);
        if ("imageRescan".equals(method)) {
            if (rejected) {
                throw Soap.fault("影像已退回重扫：" + imageNo);
            }
            image.data.put("stateBeforeReject", image.state);
            image.data.put("rescanUser", easUserId);
            image.state = ImageStore.REJECTED;
        } else {
            if (!rejected) {
                throw Soap.fault("影像未退回重扫，不能取消：" + imageNo);
            }
            image.state = image.data.remove("stateBeforeReject");
        }
        image.operations.add(method);
        return "1";
    }
}
