/*
 * Consumes MQ messages asking EAS to mark an image as ready. Each message is a map with the
 * payload under "massage" and the image number under "imagenumber". The consumer logs in to EAS
 * once, then calls the imageReady operation through the Axis path of EasWebServiceClient, up to
 * RPTIMES times. Success clears any stored failure record for the message, while a final failure
 * or a login failure stores one in task_mq_faile; the message is acknowledged after success and
 * after failure alike.
 */
package kd.bos.imageplatform.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImageSynchronizationQueue implements MessageConsumer {
    private static final Log log = LogFactory.getLog(ImageSynchronizationQueue.class);
    /**
     * Number of imageReady attempts. With the 5 s pause between attempts, a message that keeps
     * failing waits 4 × 5 s = 20 s, plus the call timeouts, before its failure is stored.
     */
    private static final int RPTIMES = 5;
    private static final String MQPARAM_TAG = "mqparam_tag";
    private static final String TASK_MQ_FAILE = "task_mq_faile";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        log.error("影像同步eas，mq传入参数: " + message);

        // Null or empty messages are acknowledged without any EAS call.
        if (message == null || StringUtils.isEmpty(message.toString())) {
            log.error("message 为null,不用识别");
            messageAcker.ack(messageId);
            return;
        }

        EasWebServiceClient call = EasWebServiceClient.getInstance();

        EASLoginProxyServiceStub.WSContext svcCtx = null ;

        try {
            // 登录eas,获取eas 登录结果
            svcCtx = call.callMethodForEASLogin();
            // A null context and an empty session id both count as a failed login; the KDException
            // goes to the outer catch, which stores the failure before the final ack.
            if (svcCtx == null) {
                throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "ImageSynchronizationQueue_0", "bos-image-formplugin"));
            } else {
                String sessionId = svcCtx.getSessionId();
                if (sessionId == null || sessionId.isEmpty()) {
                    throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "ImageSynchronizationQueue_0", "bos-image-formplugin"));
                }

                // The cast assumes a Map; any other payload throws ClassCastException, which the
                // outer catch also stores.
                Map<String, Object> mqImageMap = (Map<String, Object>) message;
                String massage = (String) mqImageMap.get("massage");
                String imagenumber = (String) mqImageMap.get("imagenumber");


                log.info("massage:" + massage + ",imagenumber:" + imagenumber);


                EASConfig eas = EASConfig.getConfig();

                // 循环调用实现5次请求
                for (int i = 0; i < RPTIMES; i++) {
                    try {
                        log.error("loginEAS -result : " + eas.getIP() + ":" + eas.getPort());
                        Object[] params = {massage};
                        String methodName = "imageReady";
                        String namespaceURI = "http://" + eas.getIP() + ":" + eas.getPort() + "/ormrpc/services/WSSSCImageBaseServiceFacade?wsdl";
                        // result is declared String, so the generic return is cast here; a
                        // non-String reply throws ClassCastException inside this try and counts as
                        // a failed attempt.
                        String result = call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
                        log.error("postEAS -result : " + result);
                       // On success the message is acked and any stored failure record is removed,
                       // and the return skips the ack after the loop.
                       messageAcker.ack(messageId);
                        deleteErrorMQ(message);
                       return;
                    } catch (Exception e) {
                        log.error("同步EAS通知失败 : " + e.getMessage() + "报错堆栈:", e);
                        // Attempts 0 to 3 sleep 5 s and retry, and a failure on attempt 4 is
                        // stored; an interrupt during the sleep is only logged, and the loop goes
                        // on.
                        if (i < (RPTIMES - 1)) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ee) {
                                log.error("线程请求异常",ee);
                            }
                        } else {
                            saveErrorMQ(message, e, imagenumber);
                        }
                    }
                }
            }
        } catch (Exception e){
            log.error("登录EAS系统失败:" + e);
            // The image number is read from the message only when it is a Map, so a non-Map
            // payload is stored with a null number.
            saveErrorMQ(message, e, message instanceof Map ? (String) ((Map<?, ?>) message).get("imagenumber") : null);
        }
        messageAcker.ack(messageId);
        log.error("已请求5次，请求完毕");
        return;

    }

    public void deleteErrorMQ(Object message) {
        QFilter mqParamFilter = new QFilter(MQPARAM_TAG, "=", SerializationUtils.toJsonString(message));
        DeleteServiceHelper.delete(TASK_MQ_FAILE, new QFilter[]{mqParamFilter});
    }

    /**
     * 错误处理
     *
     * @param message
     * @param e
     * @param imagenumber
     */
    public void saveErrorMQ(Object message, Exception e, String imagenumber) {
        QFilter mqParamFilter = new QFilter(MQPARAM_TAG, "=", SerializationUtils.toJsonString(message));
        // Saves directly with SaveServiceHelper, without a TX handle of its own, and only when no
        // record holds the same serialized message, so repeated failures of one message keep the
        // first record.
        if (!QueryServiceHelper.exists(TASK_MQ_FAILE, new QFilter[]{mqParamFilter})) {
            DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject(TASK_MQ_FAILE);
            mqErrDyObj.set("mqregion", "bos");
            mqErrDyObj.set("mqqueue", "kd.bos.imageplatform.service.image");
            mqErrDyObj.set("mqexceptionmsg", getExcetionMsg(e, imagenumber));
            mqErrDyObj.set("mqexceptionstack_tag", getStackTrace(e));
            mqErrDyObj.set("mqexceptionhptime", new Date());
            mqErrDyObj.set(MQPARAM_TAG, SerializationUtils.toJsonString(message));
            SaveServiceHelper.save(new DynamicObject[]{mqErrDyObj});
        }
    }

    /**
     * 获取error 堆栈
     *
     * @param throwable
     * @return
     */
    public String getStackTrace(Throwable throwable) {
        // Builds "Exception:", then the message and one tab-indented line per stack frame; a null
        // throwable gives only the prefix.
        StringBuilder stringBuilder = new StringBuilder("Exception:");
        if (throwable != null) {
            stringBuilder.append(throwable.getMessage()).append('\n');
            StackTraceElement[] elements = throwable.getStackTrace();
            for (StackTraceElement e : elements) {
                stringBuilder.append('\t').append(e).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    public String getExcetionMsg(Throwable throwable, String imagenumber) {
        // Requires a non-null throwable; the image number is formatted as null when the message
        // did not supply one.
        String exceptionMsg = throwable.getMessage();
        return String.format(ResManager.loadKDString("%1$s影像编码：%2$s", "ImageSynchronizationQueue_1", "bos-image-formplugin"), exceptionMsg, imagenumber);
    }
}
