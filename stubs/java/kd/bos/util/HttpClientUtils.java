package kd.bos.util;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** Stand-in for the platform's HttpClientUtils: a JSON POST with the given headers and timeouts, over HttpClient. */
public class HttpClientUtils {
    public static String post(String url, Map<String, String> header, Map<String, Object> body, int connectTimeout, int readTimeout) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build();
        HttpPost post = new HttpPost(url);
        post.setConfig(config);
        if (header != null) {
            header.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
