package kd.bos.stubs.servers;

import java.util.Map;

import org.dom4j.Element;

/**
 * Replacement of the 道可维斯 (DKWS) image system's IScanWebServiceImplService at
 * /X-Smart.WebService/services/IScanWebServiceImplService.asmx, speaking what the module's
 * IScanWebServiceImplServiceStub sends: SOAP 1.1, body element &lt;{operation}&gt; (namespace
 * http://tempuri.org/) with one child per parameter; answer &lt;{operation}Response&gt;&lt;{operation}Result&gt;.
 * Images are those the ImageStore holds (put there by the scan client, i.e. ImageStore.create or scan).
 * Result codes: 1 done, -1 number not held, -2 refused in the image's state.
 * It also serves its web viewer (X-Smart.WebImageViewer), as getViewUrl2ReScan answers it and DownLoadImageUtil
 * scrapes it: ImageViewer.aspx?imageNo=… is an HTML page with one link per scanned page of that image, in order,
 * {@code <a href='downloaddata.ashx?file=<n>.Jpeg' target='_blank'>}; downloaddata.ashx?file=<n>.Jpeg answers
 * that page's bytes, or 404 when the store holds none for it.
 */
public class DkwsServer extends ReplacementServer {
    public static final String PATH = "/X-Smart.WebService/services/IScanWebServiceImplService.asmx";
    private static final String VIEWER = "/X-Smart.WebImageViewer/";
    private static final String NS = "http://tempuri.org/";

    public DkwsServer() {
        route(PATH, "text/xml; charset=utf-8", request -> {
            Element operation = Soap.operation(request.body);
            String name = operation.getName();
            String result = answer(name, Soap.leaves(operation));
            return Soap.answer("<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>"
                    + Soap.escape(result) + "</" + name + "Result></" + name + "Response>");
        });
        route(VIEWER + "ImageViewer.aspx", "text/html;charset=UTF-8", this::viewer);
        routeBytes(VIEWER + "downloaddata.ashx", "image/jpeg", request -> ImageStore.page(request.param("file")));
    }

    private String viewer(Request request) {
        String imageNo = request.param("imageNo");
        ImageStore.Image image = ImageStore.get(imageNo);
        StringBuilder html = new StringBuilder("<html><head><meta charset='utf-8'><title>影像查看 ")
                .append(imageNo).append("</title></head><body>\n");
        if (image == null) {
            html.append("<p>影像不存在</p>\n");
        } else {
            int number = 0;
            for (String name : image.pages.keySet()) {
                html.append("<div class='page'><a href='downloaddata.ashx?file=").append(name)
                        .append("' target='_blank'>第").append(++number).append("页</a></div>\n");
            }
        }
        return html.append("</body></html>").toString();
    }

    private String answer(String operation, Map<String, String> params) {
        switch (operation) {
            case "getScanHomeUrl":
                return url() + "/X-Smart.WebService/ScanHome.aspx?userId=" + params.get("scanUserID")
                        + "&location=" + params.get("scanLocation") + "&language=" + params.get("language");
            case "getViewUrl2ReScan": {
                ImageStore.Image image = ImageStore.get(params.get("imageNo"));
                if (image == null) {
                    return "";
                }
                image.operations.add(operation);
                return url() + VIEWER + "ImageViewer.aspx?imageNo=" + image.imageNo + "&userId="
                        + params.get("viewUserID") + "&canRescan=" + params.get("isCanRescan");
            }
            case "RejectImage": {
                ImageStore.Image image = ImageStore.get(params.get("barcodeno"));
                if (image == null) {
                    return "-1";
                }
                if (ImageStore.REJECTED.equals(image.state)) {
                    return "-2";
                }
                image.data.put("stateBeforeReject", image.state);
                image.data.put("reScanMsg", String.valueOf(params.get("reScanMsg")));
                image.state = ImageStore.REJECTED;
                image.operations.add(operation);
                return "1";
            }
            case "CanCel_RejectImage": {
                ImageStore.Image image = ImageStore.get(params.get("barcodeno"));
                if (image == null) {
                    return "-1";
                }
                if (!ImageStore.REJECTED.equals(image.state)) {
                    return "-2";
                }
                image.state = image.data.remove("stateBeforeReject");
                image.operations.add(operation);
                return "1";
            }
            case "destroyBillImage":
                return ImageStore.remove(params.get("barcodeno")) == null ? "-1" : "1";
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }
}
