/*
 * Scheduled job that queues image records for invoice recognition, running only when InvoiceUtil
 * reports recognition is enabled. It loads a batch of task_imagequeue rows not yet queued and
 * saves them as "recognizing". It then publishes each row's id to an MQ queue. If publishing
 * throws, every row in the batch is reset to "retry" so a later run loads it again.
 */
package kd.bos.invoice.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceAutoRecognizedTask extends AbstractTask{
	private static final Log logger = LogFactory.getLog(InvoiceAutoRecognizedTask.class);
	public static final String STATE = "state";
	
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		logger.info("影像发票识别开始!");
		InvoiceUtil invoiceUtil = new InvoiceUtil();
		boolean isRecog = invoiceUtil.isRecognizaInvoice();
		logger.info("校验是否进行发票识别：isRecog=" + isRecog);
		if (isRecog) {
			DynamicObject[] col = getImageData();
			if(isNullCol(col)){
				return;
			}
			// 将状态修改为识别中!
			markReced(col);
			if(!inMQQueue(col)){
				// A failure resets the whole batch, including rows whose ids were already
				// published before the exception.
				for (DynamicObject obj : col) {
					InvoiceUtil.changeRecStatus(obj.getString("billid"), obj.getString("imagenumber"), "retry");
				}
				return;
			}
		}
	}
	
	private boolean isNullCol(DynamicObject[] col){
		logger.info("识别影像数：" + col.length);
		if (col.length <= 0) {
			logger.error("没有影像需要识别");
			return true;
		}
		return false;
	}
	
	private boolean inMQQueue(DynamicObject[] col){
		logger.error("入队MQ");
		MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.invoice.service.invoice_queue");
		try {
			for (DynamicObject obj : col) {
				// Only the id is sent, so the consumer must reload the row itself.
				pub.publish(obj.get("id"));
			
				logger.info(obj.getString("imagenumber") + "：入队MQ成功");
			}
		} catch (Exception e) {
			logger.error("调用MQ失败:" + e.getMessage(), e);
			return false;
		} finally {
			// The publisher is closed on both success and failure.
			pub.close();
		}
		return true;
	}
	
	private void markReced(DynamicObject[] col){
		if (col != null && col.length > 0) {
			for (DynamicObject obj : col) {
				obj.set("state", "recognizing");
			}
			SaveServiceHelper.save(col);
		}
	}

	public DynamicObject[] getImageData() {
		String field = "id,billid,imagenumber,state";
		// state为空或者为retry的影像，证明还未进入队列
		QFilter filter1 = new QFilter(STATE, "=", "");
		QFilter filter = new QFilter(STATE, "=", "retry").or(filter1);
		// The trailing 100 limits how many rows are loaded per run; with a null order, which rows
		// come first is unspecified.
		return BusinessDataServiceHelper.load("task_imagequeue", field, filter.toArray(), null, 100);
	}
}
