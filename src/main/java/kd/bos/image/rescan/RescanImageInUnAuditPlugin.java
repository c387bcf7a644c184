/*
 * After an operation's transaction, looks up each processed bill's image mapping in
 * task_billimagemap and sends that image back for rescan when its state is "2" or "4". Bills
 * without a mapping are skipped. A failed rescan is logged and the loop moves on to the next bill.
 */
package kd.bos.image.rescan;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;

/**
 * @Description 反审核单据勾选索单到退扫
 */
public class RescanImageInUnAuditPlugin  extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(RescanImageInUnAuditPlugin.class);

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e){
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dynamicObject : dataEntities){
			Long fid = dynamicObject.getLong("id");
			// The bill id is matched as its string form, and only the first matching row is read;
			// the null check below skips bills with no mapping.
			DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "billid,imagenumber,imagestate", new QFilter[]{new QFilter("billid","=",String.valueOf(fid))});
			if(billImageMap != null){
				String imageNo = billImageMap.getString("imagenumber");
				String imageState = billImageMap.getString("imagestate");
				logger.info("影像编码为：" + imageNo + "，影像状态为：" + imageState);
				String rescanReason = ResManager.loadKDString("单据反审核驳回影像" ,"RescanImageInUnAuditPlugin_0","bos-image-formplugin");
				// Any other state, including null, leaves the image untouched.
				if ("2".equals(imageState) || "4".equals(imageState)) {
					try {
						// The rescan is recorded under the user of the current request.
						ImageServiceNewHelper.imageRescan(imageNo, rescanReason,RequestContext.get().getUserId(),1);
					}catch(Exception ex) {
						// Catching here keeps one failed rescan from stopping the remaining bills.
						logger.error("退扫发生异常：" + ex);
					}
				}
			}
		}
	}
}
