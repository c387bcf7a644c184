package kd.bos.stubs.servers;

import java.util.Map;

import com.siit.image.wscommon.tools.Encryptions;

import org.dom4j.Element;

/**
 * Replacement of the 国信合成 (GXHC, SIIT) image centre's SOAP service ImageInterfaceService at
 * /SiitFrameWs/services/AutoImageCenter.ws. The request's one &lt;param&gt; holds the SIIT
 * &lt;params&gt;&lt;safety/&gt;&lt;serverbody&gt;&lt;servername/&gt;…&lt;services&gt;&lt;service/&gt;…
 * XML that ParamsSiit writes; the ticket must be MD5(time + servicecode + clientcode + the secret it was given).
 * The answer's one leaf &lt;ImageInterfaceServiceReturn&gt; holds
 * &lt;params&gt;&lt;result&gt;0|1&lt;/result&gt;&lt;serviceid/&gt;&lt;success/&gt;&lt;errormsg/&gt;&lt;/params&gt;
 * (result 0 = done; success holds the URL for createImagePath), as XmlParseUtil.getResultMsg reads it.
 */
public class GxhcServer extends ReplacementServer {
    public static final String PATH = "/SiitFrameWs/services/AutoImageCenter.ws";

    public GxhcServer(String secret) {
        route(PATH, "text/xml; charset=utf-8", request -> {
            Element operation = Soap.operation(request.body);
            Element params = Soap.envelope(Soap.leaves(operation).get("param"));
            Map<String, String> safety = Soap.leaves(params.element("safety"));
            Element serverbody = params.element("serverbody");
            Map<String, String> service = Soap.leaves(serverbody.element("services").element("service"));
            String[] answer;
            String ticket = Encryptions.getMD5str(safety.get("time") + safety.get("servicecode")
                    + safety.get("clientcode") + secret);
            if (!ticket.equals(safety.get("ticket"))) {
                answer = new String[]{"1", "", "ticket校验失败"};
            } else {
                answer = answer(serverbody.elementTextTrim("servername"), service);
            }
            String inner = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><params><result>" + answer[0]
                    + "</result><serviceid>" + Soap.escape(service.get("serviceid")) + "</serviceid><success>"
                    + Soap.escape(answer[1]) + "</success><errormsg>" + Soap.escape(answer[2]) + "</errormsg></params>";
            return Soap.answer("<ns1:ImageInterfaceServiceResponse xmlns:ns1=\"http://imageCenter.web.com\">"
                    + "<ImageInterfaceServiceReturn xsi:type=\"xsd:string\">" + Soap.escape(inner)
                    + "</ImageInterfaceServiceReturn></ns1:ImageInterfaceServiceResponse>");
        });
    }

    /** {result, success, errormsg} of one service. */
    private String[] answer(String servername, Map<String, String> service) {
        String barcode = service.get("barcode");
        ImageStore.Image image = ImageStore.get(barcode);
        if ("startWorkFlow".equals(servername)) {
            if (image != null) {
                return new String[]{"1", "", "条码" + barcode + "已存在"};
            }
            image = ImageStore.create(barcode);
            image.data.putAll(service);
            image.operations.add(servername);
            return new String[]{"0", "开单成功", ""};
        }
        if (image == null) {
            return new String[]{"1", "", "条码" + barcode + "不存在"};
        }
        switch (servername) {
            case "createImagePath":
                image.operations.add(servername);
                return new String[]{"0", url() + "/SiitFrameWs/imageView.html?barcode=" + barcode + "&useraccount="
                        + service.get("useraccount") + "&evaluation=" + service.get("evaluation"), ""};
            case "startRescanFlow":
                if (ImageStore.REJECTED.equals(image.state)) {
                    return new String[]{"1", "", "条码" + barcode + "已在重扫流程中"};
                }
                image.state = ImageStore.REJECTED;
                image.data.put("remark", service.get("remark"));
                image.operations.add(servername);
                return new String[]{"0", "退回重扫成功", ""};
            case "rejectBill":
                if ("2".equals(service.get("optype"))) {
                    ImageStore.remove(barcode);
                } else {
                    image.state = ImageStore.REJECTED;
                }
                image.operations.add(servername);
                return new String[]{"0", "打回成功", ""};
            default:
                return new String[]{"1", "", "不支持的服务" + servername};
        }
    }
}
