/*
 * Handles queue messages that carry the id of a task_imagequeue record and turns that record's
 * image into saved invoice data. The bill id and image number read from the record drive the whole
 * run: the image URL is fetched, invoice rows from an earlier attempt are deleted, and an
 * InvoiceServiceInterface implementation named in task_paramcontrol recognizes and saves the
 * invoice. Viewing, deleting or creating the service can fail, and that marks the image "retry"; a
 * failed recognition marks it "error" and sends an error message. Each handled outcome acks the
 * message.
 */
package kd.bos.invoice.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.image.api.ImageService;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class InvoiceRecConsumer implements MessageConsumer {
	private static final Log logger = LogFactory.getLog(InvoiceRecConsumer.class);
			
	private static final String BILLID = "billid";
	private static final String IMAGE_NUMBER = "imagenumber";

	/**
	 * The order of steps is required: the URL must exist before old invoices are deleted, and the
	 * deletion must finish before recognition saves new rows.
	 */
	public void onMessage(Object id, String messageId, boolean redelivered, MessageAcker acker) {
		logger.info("id : " + id);
		if (id == null || StringUtils.isEmpty(id.toString())) {
			logger.error("id 为null,不用识别");
			acker.ack(messageId);
			return;
		}

		// The id must be a numeric string; a non-numeric id throws NumberFormatException here,
		// outside any catch, so the message is not acked.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id.toString())), "task_imagequeue");

		String billId = obj.getString(BILLID);
		String imageNumber = obj.getString(IMAGE_NUMBER);
		ImageService imageService = (ImageService) ServiceFactory.getService(ImageService.class);
		String userID = String.valueOf(RequestContext.get().getUserId());
		String userName = String.valueOf(RequestContext.get().getUserName());
		String imageUrl;
		try {
			// A failure here only marks the image "retry" and acks; nothing has been deleted yet.
			imageUrl = imageService.viewPhoto(imageNumber, userID, userName);
		} catch (Exception e) {
			logger.error("查看影像报错" + imageNumber, e);
			InvoiceUtil.changeRecStatus(billId, imageNumber, "retry");
			acker.ack(messageId);
			return;
		}

		// An empty URL sends the same text as title and content, but writes no status back.
		if (StringUtils.isEmpty(imageUrl)) {
			String msg = String.format(ResManager.loadKDString("影像编码：%1$s无影像", "InvoiceRecConsumer_0", "bos-image-formplugin",
					new Object[0]), imageNumber);
			InvoiceUtil.sendErrorMessage(msg, msg, "invoice", "kd.bos.invoice.service.InvoiceRecConsumer.onMessage");
			acker.ack(messageId);
			return;
		}

		try {
			deleteInvoice(obj);
		} catch (Exception e) {
			logger.error("删除发票实例报错" + e.getMessage(), e);
			InvoiceUtil.changeRecStatus(billId, imageNumber, "retry");
			acker.ack(messageId);
			return;
		}

		logger.error("billId:" + billId + " imageNumber:" + imageNumber);
		InvoiceServiceInterface invoiceService = null;
		try {
			// A class that does not implement InvoiceServiceInterface fails this cast, and the
			// image is marked "retry".
			invoiceService = (InvoiceServiceInterface) isRecognizaInvoice();
		} catch (Exception e) {
			logger.error("获取实例报错" + e.getMessage(), e);
			InvoiceUtil.changeRecStatus(billId, imageNumber, "retry");
			acker.ack(messageId);
			return;
		}
		try {
			logger.info("imageUrl :" + imageUrl + ", userID:" + userID + ", userName:" + userName);
			invoiceService.recognitionAndSaveInvoice(imageUrl, billId, imageNumber);
			//发票识别成功发票关联至单据
			try{
				String billtype=InvoiceUtil.getBillTypeById(billId);
				Set<String> invoiceNoticeType=new HashSet<String>();
				invoiceNoticeType.add("er_dailyloanbill");       //日常借款单
				invoiceNoticeType.add("er_dailyreimbursebill");  //日常报销单
				invoiceNoticeType.add("er_tripreqbill");       //差旅借款单
				invoiceNoticeType.add("er_tripreimbursebill");  //差旅报销单
				invoiceNoticeType.add("market_account_bill");
				invoiceNoticeType.add("channel_account_bill");
				// A null bill type throws here; the inner catch only logs it, so the message is
				// still acked as a success.
				if (invoiceNoticeType.contains(billtype.trim())) {
					DispatchServiceHelper.invokeBizService("fi","er","InvoiceService","addInvoiceIntoBill",
							new Object[] {billtype,billId} );			
				}
			}
			catch(Exception e){
				logger.error("调用费用发票通知接口出错 :" + e.getMessage(), e);
			}
			
			acker.ack(messageId);
		} catch (Exception e) {
			logger.error("调用接口识别影像发票出错！单据ID：" + billId + ",影像编码：" + imageNumber + "。出错原因：" + e.getMessage(), e);
			InvoiceUtil.sendErrorMessage(String.format(
					ResManager.loadKDString("影像编码：%1$s在发票识别时报错：%2$s", "InvoiceRecConsumer_1", "bos-image-formplugin",
							new Object[0]), imageNumber, e.getMessage()),
					imageNumber,
					"invoice",
					"kd.bos.invoice.service.InvoiceRecConsumer.onMessage");

			// 发票识别失败，回写状态
			InvoiceUtil.changeRecStatus(billId, imageNumber, "error");
			acker.ack(messageId);
		} finally {
			logger.info(imageNumber + "识别完毕");
		}
	}

	/**
	 * Sets state "error" on every task_imagequeue row that matches both the bill id and the image
	 * number; if none match, nothing is saved.
	 */
	private void changeRecStatus(DynamicObject obj) {
		String billId = obj.getString(BILLID);
		String imageNumber = obj.getString(IMAGE_NUMBER);
		String status = "error";
		QFilter fbillId = new QFilter(BILLID, "=", billId);
		QFilter fimageNumber = new QFilter(IMAGE_NUMBER, "=", imageNumber);
		QFilter[] filters = new QFilter[] { fbillId, fimageNumber };
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load("task_imagequeue", "id,state", filters);

		if (dynObjs != null && dynObjs.length > 0) {
			for (DynamicObject dynObj : dynObjs) {
				dynObj.set("state", status);
			}
			SaveServiceHelper.save(dynObjs);
		}
	}

	private void deleteInvoice(DynamicObject obj) {
		//如果是重试的影像先删除发票记录
		String billId = obj.getString(BILLID);
		String imageNumber = obj.getString(IMAGE_NUMBER);
		
		QFilter fbillId = new QFilter(BILLID, "=", billId);
		QFilter fimageNumber = new QFilter(IMAGE_NUMBER, "=", imageNumber);
		// parseLong runs before any delete, so a non-numeric bill id throws before any row is
		// removed, and the caller marks the image "retry".
		QFilter filter = new QFilter(BILLID, "=", Long.parseLong(billId));
		DeleteServiceHelper.delete("task_invoice", new QFilter[] { fbillId, fimageNumber });

		DeleteServiceHelper.delete("bos_invoice", new QFilter[] { fbillId, fimageNumber });

		// task_invoicemaintain rows are matched by bill id alone, so they are removed for every
		// image of the bill.
		DeleteServiceHelper.delete("task_invoicemaintain", new QFilter[] { filter });
	}

	/**
	 * Reads the implementation class name from the "InvoiceService" row of task_paramcontrol and
	 * falls back to InvoiceServiceInstituteImpl when no row exists. The chosen class needs an
	 * accessible no-arg constructor, and a new instance is created on each call.
	 */
	public Object isRecognizaInvoice() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		QFilter filter = new QFilter("paramname", "=", "InvoiceService");
		DynamicObject dy = QueryServiceHelper.queryOne("task_paramcontrol", "paramvalue", filter.toArray());
		if (dy == null) {
			return Class.forName("kd.bos.invoice.service.InvoiceServiceInstituteImpl").newInstance();
		}
		String paramvalue = dy.getString("paramvalue");
		return Class.forName(paramvalue).newInstance();
	}
}
