/*
 * Callback contract for image auditing, passed a map keyed by image id.
 */
package kd.bos.imageplatform.api;

import java.util.Map;

/**
 * @description： 此接口实现使用影像审计功能时的callback处理
 */
public interface ImageAudit {
    String audit(Map<String, String> imageIdAuditMap) throws Exception;
}
