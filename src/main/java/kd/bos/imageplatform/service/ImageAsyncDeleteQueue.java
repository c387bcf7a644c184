/*
 * Consumes MQ messages that list images to delete, given as a JSON array of ImageInfo. Each image
 * is deleted through ImageServiceHelper inside one requiresNew transaction. Failures are recorded
 * with SSCImageUtils and, when the call throws, also stored once per message in task_mq_faile.
 * When every image is deleted, any stored failure record for the same message is removed, and the
 * message is then acknowledged, so retries rely on those records rather than on redelivery.
 */
package kd.bos.imageplatform.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImageAsyncDeleteQueue implements MessageConsumer {
    private static final Log log = LogFactory.getLog(ImageAsyncDeleteQueue.class);
    private static final int RPTIMES = 5;
    private static final String MQPARAM_TAG = "mqparam_tag";
    private static final String TASK_MQ_FAILE = "task_mq_faile";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        log.error("异步删除影像，mq传入参数: " + message);
        boolean allDeleted = true;
        // Null or empty messages are acknowledged and dropped, so they are not delivered again.
        if (message == null || StringUtils.isEmpty(message.toString())) {
            log.error("message 为null,删除异常");
            messageAcker.ack(messageId);
            return;
        }
        // A JSON null yields a null list, which skips all work but still acks; an empty array
        // leaves allDeleted true and clears any stored failure record.
        List<ImageInfo> imageInfos = JSONArray.parseArray((String) message, ImageInfo.class);
        log.info("异步删除队列信息" + imageInfos);
        if (imageInfos != null) {
            try (TXHandle h = TX.requiresNew()) {
                for (ImageInfo info : imageInfos) {
                    if (info == null) {
                        continue;
                    }
                    try {
                        // 调用影像删除接口
                        String result = ImageServiceHelper.deleteImage(info.getImageNo(), info.getOperation(), null);
                        // Any reply other than exactly "success" counts as a failure. It is
                        // recorded through recordErrorInfo only, not stored in task_mq_faile, and
                        // does not mark the transaction for rollback.
                        if (!"success".equals(result)) {
                            allDeleted = false;
                            SSCImageUtils.recordErrorInfo(info, ImageOperaionEnum.DELETE);
                        }
                    } catch (Exception e) {
                        allDeleted = false;
                        // saveErrorMQ writes under its own requiresNew handle, separate from h.
                        // The markRollback below flags h, so work done on h for the whole message,
                        // including earlier images, is rolled back.
                        saveErrorMQ(message, e, info.getImageNo());
                        SSCImageUtils.recordErrorInfo(info, ImageOperaionEnum.DELETE);
                        log.error(e.getMessage(), e);
                        h.markRollback();
                    }
                }
            }
            // A single failure keeps the old record: three images with the second one failing
            // leave allDeleted false, so deleteErrorMQ is skipped.
            if (allDeleted) {
                deleteErrorMQ(message);
            }
        }

        messageAcker.ack(messageId);
    }

    public void deleteErrorMQ(Object message) {
        // Matches on the JSON form of the whole message, the same serialization saveErrorMQ
        // stores, so a later success of an identical payload clears the record from an earlier
        // failure.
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
        // Stores one record per distinct message: if two images in the same message throw, only
        // the first one's image number and stack are kept.
        if (!QueryServiceHelper.exists(TASK_MQ_FAILE, new QFilter[]{mqParamFilter})) {
            DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject(TASK_MQ_FAILE);
            mqErrDyObj.set("mqregion", "bos");
            mqErrDyObj.set("mqqueue", "kd.bos.imageplatform.service.asynDeleteImage");
            mqErrDyObj.set("mqexceptionmsg", getExcetionMsg(e, imagenumber));
            mqErrDyObj.set("mqexceptionstack_tag", getStackTrace(e));
            mqErrDyObj.set("mqexceptionhptime", new Date());
            mqErrDyObj.set(MQPARAM_TAG, SerializationUtils.toJsonString(message));
            try (TXHandle h = TX.requiresNew("saveErrorMQ")) {
                SaveServiceHelper.save(new DynamicObject[]{mqErrDyObj});
            }
        }
    }

    /**
     * 获取error 堆栈
     *
     * @param throwable
     * @return
     */
    public String getStackTrace(Throwable throwable) {
        // Produces "Exception:", then the message, a newline and each stack frame on a
        // tab-indented line. A null throwable yields just "Exception:", and a null message is
        // appended as the text null.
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
        // throwable must be non-null; the localized template puts the exception message first and
        // the image number after its label.
        String exceptionMsg = throwable.getMessage();
        return String.format(ResManager.loadKDString("%1$s影像编码：%2$s", "ImageAsyncDeleteQueue_0", "bos-image-formplugin"), exceptionMsg, imagenumber);
    }

}
