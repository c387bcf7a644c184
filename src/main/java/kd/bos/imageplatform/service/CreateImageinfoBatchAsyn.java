/*
 * Consumes queued batches of image info records keyed by string, turns each payload into a map of
 * ImageInfo, and hands that map to the notice factory for a batch push. Any exception during
 * parsing or pushing is logged and saved as a task_mq_faile record that holds the payload and the
 * stack trace. The message is acknowledged on every path, whether it was processed, failed, had
 * the wrong type or was empty.
 */
package kd.bos.imageplatform.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 影像编码异步生成消息消费者实现类
 */

public class CreateImageinfoBatchAsyn implements MessageConsumer {
	
	private static final Log log = LogFactory.getLog(CreateImageinfoBatchAsyn.class);
	// 分区名
	private static final String MQ_REGION = "bos";
	
	// 队列名
	private static final String MQ_QUEUE = "kd.bos.imageplatform.service.createImageAsyn";

	/**
	 * Because the message is acknowledged even when processing fails, a failed batch is not
	 * redelivered. Its only trace is the error record written by insertMqError.
	 */
	@Override
	public void onMessage(Object paramObj, String messageId, boolean redelivery, MessageAcker messageAcker) {
		// The payload is serialized first so the same JSON text can feed the blank check, the log
		// lines and the parsing in getParamMap.
		String paramStr = JSONObject.toJSONString(paramObj);
		log.info("成功进入影像编码生成消费者实现类:" + this.getClass().getName() +
				"，mq传入参数: " + paramStr + ", " + messageId);
		// 判断参数是否为空
		if (paramObj != null && !StringUtils.isBlank(paramStr)) {
			// A payload that is not a Map is neither processed nor logged as an error, yet it is
			// still acknowledged below.
			if (paramObj instanceof Map) {
				try {
					Map<String, ImageInfo> billImageInfoMap = getParamMap(paramStr);
					log.info("异步推送影像编码，消费影像条数：" + billImageInfoMap.size());
					// 推送影像编码数据
					consumer(billImageInfoMap);
					log.info("影像编码生成成功消费:" + this.getClass().getName() +
							"，mq传入参数: " + paramStr + ", " + messageId);
				} catch (Exception e) {
					log.error("异步推送影像编码消息消费失败", e);
					insertMqError(paramObj, e);
				}
			}
			// 确认消息已消费
			messageAcker.ack(messageId);
			return;
		}
		log.error("影像编码生成消息队列中 message 为空（或为null）,不用消费");
		// 确认消息已消费
		messageAcker.ack(messageId);
	}

	/**
	 * Each value is written back to JSON and parsed again as ImageInfo, which turns the generic
	 * nested objects from the first parse into typed records. The original keys are kept as they
	 * are.
	 */
	private Map<String, ImageInfo> getParamMap(String paramStr) {
		JSONObject jsonObject  = JSONObject.parseObject(paramStr);
		Map<String, ImageInfo> imageInfoMap = new HashMap<>(16);
		for (java.util.Map.Entry<String,Object> entry : jsonObject.entrySet()){
			String key = entry.getKey();
			Object value = entry.getValue();
			// collection 转换为 ImageInfo
			ImageInfo imageInfo = JSONObject.parseObject(JSONObject.toJSONString(value), ImageInfo.class);
			imageInfoMap.put(key, imageInfo);
		}
		return imageInfoMap;
	}

	/**
	 * 消费
	 * 
	 * @param billImageInfoMap
	 */
	private void consumer(Map<String, ImageInfo> billImageInfoMap) {
		// 推送影像
		NoticeImageSysFactory.getInstance().pushImageInfoBatch(billImageInfoMap);
	}

	/**
	 * 插入异常消息
	 * 
	 * @param msg
	 * 
	 * @param e
	 */
	private void insertMqError(Object msg, Exception e) {
		// The record names the queue it came from, a localized message, the formatted stack trace,
		// the time of failure and the full JSON payload.
		DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject("task_mq_faile");
		mqErrDyObj.set("mqregion", MQ_REGION);
		mqErrDyObj.set("mqqueue", MQ_QUEUE);
		mqErrDyObj.set("mqexceptionmsg", MQ_ERROR_MSG());
		mqErrDyObj.set("mqexceptionstack_tag", getStackTrace(e));
		mqErrDyObj.set("mqexceptionhptime", new Date());
		mqErrDyObj.set("mqparam_tag", JSONObject.toJSONString(msg));
		SaveServiceHelper.save(new DynamicObject[] { mqErrDyObj });
	}

	/**
	 * 处理异常
	 * 
	 * @param throwable
	 */
	private String getStackTrace(Throwable throwable) {
		// The output is "Exception:" followed by the message and one tab-indented line per stack
		// frame. A null throwable yields just "Exception:", and a null message is appended as the
		// text "null".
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

	private String MQ_ERROR_MSG() {
		return ResManager.loadKDString("影像编码生成消费失败", "CreateImageinfoBatchAsyn_0", "bos-image-formplugin",
				new Object[0]);
	}

}
