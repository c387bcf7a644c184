/*
 * Calls a SOAP 1.1 image scanning service over Axis2 without generated binding code. Each public
 * operation wraps a Request subclass whose setters fill an ordered parameter map. invoke turns the
 * map into a document/literal payload, sends it with the matching SOAPAction and returns the text
 * of the result element, which the matching Response class then holds. All stubs share one lazily
 * built Axis2 ConfigurationContext, while each stub owns its ServiceClient and endpoint.
 */
package kd.bos.imageplatform.axis;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

/**
 * 道可维斯 IScanWebServiceImplService 客户端（SOAP 1.1，document/literal）。
 * 请求：Body 下 &lt;tns:{操作名}&gt;，每个参数一个子元素（tns = http://tempuri.org/，SOAPAction = tns + 操作名）；
 * 应答：&lt;{操作名}Response&gt;&lt;{操作名}Result&gt;结果&lt;/…&gt;&lt;/…&gt;。
 */
public class IScanWebServiceImplServiceStub {

    /**
     * Used both as the namespace of every request element and as the SOAPAction prefix, so
     * changing it changes both.
     */
    public static final String NAMESPACE = "http://tempuri.org/";

    /**
     * Shared by every stub instance and created once, on first construction.
     */
    private static ConfigurationContext configurationContext;

    /**
     * Options are set once in the constructor, except the action, which invoke overwrites on every
     * call.
     */
    private final ServiceClient serviceClient;

    public IScanWebServiceImplServiceStub(String targetEndpoint) throws AxisFault {
        serviceClient = new ServiceClient(getConfigurationContext(), null);
        Options options = serviceClient.getOptions();
        options.setTo(new EndpointReference(targetEndpoint));
        options.setSoapVersionURI(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI);
        // 30 * 1000 = 30000 ms, so a call waiting longer than 30 seconds fails with an AxisFault.
        options.setTimeOutInMilliSeconds(30 * 1000);
    }

    /**
     * Synchronized so that concurrent first constructions build only one context; null repository
     * and axis2.xml paths make Axis2 use its defaults.
     */
    private static synchronized ConfigurationContext getConfigurationContext() throws AxisFault {
        if (configurationContext == null) {
            configurationContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
        }
        return configurationContext;
    }

    public GetScanHomeUrlResponse getScanHomeUrl(GetScanHomeUrl request) throws RemoteException {
        return new GetScanHomeUrlResponse(invoke("getScanHomeUrl", request));
    }

    /**
     * Operation names are sent exactly as written and also form the result element name, so
     * RejectImage and CanCel_RejectImage keep their capitals while the others start in lower case.
     */
    public RejectImageResponse rejectImage(RejectImage request) throws RemoteException {
        return new RejectImageResponse(invoke("RejectImage", request));
    }

    public CanCel_RejectImageResponse canCel_RejectImage(CanCel_RejectImage request) throws RemoteException {
        return new CanCel_RejectImageResponse(invoke("CanCel_RejectImage", request));
    }

    public GetViewUrl2ReScanResponse getViewUrl2ReScan(GetViewUrl2ReScan request) throws RemoteException {
        return new GetViewUrl2ReScanResponse(invoke("getViewUrl2ReScan", request));
    }

    public DestroyBillImageResponse destroyBillImage(DestroyBillImage request) throws RemoteException {
        return new DestroyBillImageResponse(invoke("destroyBillImage", request));
    }

    /** 发送请求元素，返回应答中 {操作名}Result 的文本。 */
    private String invoke(String operation, Request request) throws RemoteException {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMNamespace ns = factory.createOMNamespace(NAMESPACE, "tns");
        OMElement payload = factory.createOMElement(operation, ns);
        // Parameters go out in the order their setters were first called; null values are skipped,
        // so an unset parameter is simply absent from the payload.
        for (Map.Entry<String, Object> param : request.params.entrySet()) {
            if (param.getValue() != null) {
                factory.createOMElement(param.getKey(), ns, payload).setText(String.valueOf(param.getValue()));
            }
        }
        serviceClient.getOptions().setAction(NAMESPACE + operation);
        try {
            // For example, a RejectImage request with barcodeno, reScanPerson and reScanMsg set
            // sends a tns:RejectImage element with those three children, and the answer's
            // RejectImageResult child supplies the returned string. Transport and SOAP faults
            // surface as AxisFault, which is a RemoteException.
            OMElement response = serviceClient.sendReceive(payload);
            // Only direct children of the response element are searched, and the first one named
            // operation plus Result wins.
            for (Iterator<OMElement> it = response.getChildElements(); it.hasNext(); ) {
                OMElement child = it.next();
                if ((operation + "Result").equals(child.getLocalName())) {
                    return child.getText();
                }
            }
            // When no result element matches, null is returned, and the Response wrapper passes it
            // through to its getter.
            return null;
        } finally {
            // Runs whether the call succeeds or throws, releasing the transport so the same
            // ServiceClient can be reused for the next call.
            serviceClient.cleanupTransport();
        }
    }

    private abstract static class Request {
        /**
         * LinkedHashMap keeps insertion order; calling a setter twice replaces the value but keeps
         * its first position.
         */
        final Map<String, Object> params = new LinkedHashMap<>();
    }

    public static class GetScanHomeUrl extends Request {
        public void setScanUserID(String param) { params.put("scanUserID", param); }
        public void setScanLocation(String param) { params.put("scanLocation", param); }
        /**
         * Boolean setters store Boolean objects, which String.valueOf in invoke renders as true or
         * false.
         */
        public void setAllowShowAnnotation(boolean param) { params.put("allowShowAnnotation", param); }
        public void setAllowHideMask(boolean param) { params.put("allowHideMask", param); }
        public void setAllowEditAnnotationMask(boolean param) { params.put("allowEditAnnotationMask", param); }
        public void setLanguage(String param) { params.put("language", param); }
    }

    public static class RejectImage extends Request {
        public void setBarcodeno(String param) { params.put("barcodeno", param); }
        public void setReScanPerson(String param) { params.put("reScanPerson", param); }
        public void setReScanMsg(String param) { params.put("reScanMsg", param); }
    }

    public static class CanCel_RejectImage extends Request {
        public void setBarcodeno(String param) { params.put("barcodeno", param); }
        public void setOperationUser(String param) { params.put("operationUser", param); }
    }

    public static class GetViewUrl2ReScan extends Request {
        public void setViewUserID(String param) { params.put("viewUserID", param); }
        public void setViewUserName(String param) { params.put("viewUserName", param); }
        public void setImageNo(String param) { params.put("imageNo", param); }
        public void setAllowEditAnnotationMask(boolean param) { params.put("allowEditAnnotationMask", param); }
        public void setAllowHideMask(boolean param) { params.put("allowHideMask", param); }
        public void setAllowShowAnnotation(boolean param) { params.put("allowShowAnnotation", param); }
        public void setLanguage(String param) { params.put("language", param); }
        public void setIsCanRescan(boolean param) { params.put("isCanRescan", param); }
    }

    public static class DestroyBillImage extends Request {
        public void setBarcodeno(String param) { params.put("barcodeno", param); }
    }

    public static class GetScanHomeUrlResponse {
        private final String result;
        /**
         * Constructed only by the stub's operation methods; the result may be null when the reply
         * had no result element.
         */
        GetScanHomeUrlResponse(String result) { this.result = result; }
        public String getGetScanHomeUrlResult() { return result; }
    }

    public static class RejectImageResponse {
        private final String result;
        RejectImageResponse(String result) { this.result = result; }
        public String getRejectImageResult() { return result; }
    }

    public static class CanCel_RejectImageResponse {
        private final String result;
        CanCel_RejectImageResponse(String result) { this.result = result; }
        public String getCanCel_RejectImageResult() { return result; }
    }

    public static class GetViewUrl2ReScanResponse {
        private final String result;
        GetViewUrl2ReScanResponse(String result) { this.result = result; }
        public String getGetViewUrl2ReScanResult() { return result; }
    }

    public static class DestroyBillImageResponse {
        private final String result;
        DestroyBillImageResponse(String result) { this.result = result; }
        public String getDestroyBillImageResult() { return result; }
    }

    /** 以下应答只由 IScanWebServiceImplServiceCallbackHandler 引用。 */
    public static class GetUserInfoResponse { }
    public static class QualifiedImageResponse { }
    public static class GetViewUrlResponse { }
    public static class CreateImagePathsResponse { }
    public static class GetMobileBatchViewUrlResponse { }
    public static class Rescan_IMG_StatusResponse { }
    public static class DeleteBarcodeResponse { }
    public static class GetQueryVoucherListResponse { }
    public static class SynVoucherInfoResponse { }
    public static class Access_IMG_StatusResponse { }
    public static class AutomaticSignArchivingResponse { }
    public static class SetImageStateResponse { }
    public static class GetMobileScanUrlResponse { }
    public static class GetMobileViewUrlResponse { }
}
