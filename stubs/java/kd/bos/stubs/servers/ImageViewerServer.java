package kd.bos.stubs.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Replacement of the image system's web viewer (X-Smart.WebImageViewer), as DownLoadImageUtil scrapes it.
 * GET /X-Smart.WebImageViewer/ImageViewer.aspx?imageNo=… answers an HTML page with one link per scanned
 * page of that image, in order: {@code <a href='downloaddata.ashx?file=<n>.Jpeg' target='_blank'>}.
 * GET /X-Smart.WebImageViewer/downloaddata.ashx?file=<n>.Jpeg answers that page's bytes.
 */
public class ImageViewerServer extends ReplacementServer {
    private static final AtomicLong FILES = new AtomicLong(System.currentTimeMillis() * 1000);
    private final Map<String, List<String>> images = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public ImageViewerServer() {
        route("/X-Smart.WebImageViewer/ImageViewer.aspx", "text/html;charset=UTF-8", this::page);
        routeBytes("/X-Smart.WebImageViewer/downloaddata.ashx", "image/jpeg", request -> {
            byte[] bytes = files.get(String.valueOf(request.param("file")));
            return bytes == null ? new byte[0] : bytes;
        });
    }

    /** The scanned pages of the image (the first is its cover sheet); returns its view url. */
    public String scan(String imageNo, byte[]... pages) {
        List<String> names = new ArrayList<>();
        for (byte[] page : pages) {
            String name = FILES.incrementAndGet() + ".Jpeg";
            files.put(name, page);
            names.add(name);
        }
        images.put(imageNo, names);
        return viewUrl(imageNo);
    }

    public String viewUrl(String imageNo) {
        return url() + "/X-Smart.WebImageViewer/ImageViewer.aspx?imageNo=" + imageNo;
    }

    private String page(Request request) {
        String imageNo = request.param("imageNo");
        List<String> names = imageNo == null ? null : images.get(imageNo);
        StringBuilder html = new StringBuilder("<html><head><meta charset='utf-8'><title>影像查看 ")
                .append(imageNo).append("</title></head><body>\n");
        if (names == null) {
            html.append("<p>影像不存在</p>\n");
        } else {
            for (int i = 0; i < names.size(); i++) {
                html.append("<div class='page'><a href='downloaddata.ashx?file=").append(names.get(i))
                        .append("' target='_blank'>第").append(i + 1).append("页</a></div>\n");
            }
        }
        return html.append("</body></html>").toString();
    }
}
