/*
 * Creates, deletes or discards bill image records in operation hooks, and the business rule's JSON
 * parameter chooses what each hook does through its "operation" code. For save or submit,
 * endOperationTransaction gets an image number for each bill and can write it back into a
 * configured bill field. rollbackOperation then deletes the mapping made for bills that were not
 * yet in the database. For delete or discard, afterExecuteOperationTransaction handles a single
 * bill directly in its own transaction and several bills through a queue message or one batch
 * call. onPreparePropertys asks for every configured field to be loaded on the bills.
 */
package kd.bos.form.operate.formop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Creates, deletes or discards the image records of bills according to the business rule's operation parameter.
 */
public class ImageServiceOpAction extends AbstractOpBizRuleAction {
    /**
     * Operation codes matched against the parameter's "operation" value; each hook acts only on
     * the codes it checks and ignores the rest.
     */
    public static final String SAVE_OP = "1";
    public static final String SUBMIT_OP = "2";
    public static final String DELETE_OP = "3";
    public static final String UNSUBMIT_OP = "4";
    public static final String DISCARD_OP = "5";
    /**
     * Codes matched against the "isasyn" parameter; only SYN is compared, so any other value
     * counts as asynchronous.
     */
    public static final String SYN = "1";
    public static final String ASYN = "2";

    private static final Log log = LogFactory.getLog(ImageServiceOpAction.class);

    /**
     * Runs when the operation transaction ends, creating image numbers for saved or submitted
     * bills and storing them by bill id so they can be written back afterwards.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] billDatas = e.getDataEntities();
        OpBizRule bizRule = this.getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        log.info("endOperationTransaction-影像服务配置 ：" + bizRule.getParameter());
        String operation = params.get("operation");
        if (SAVE_OP.equals(operation) || SUBMIT_OP.equals(operation)) {
            String isAsyn = params.get("isasyn");
            String imagenumberKey = params.get("imagenumber");
            boolean isFillImageNo = StringUtils.isNotEmpty(imagenumberKey);

            // The entity name comes from the first bill, so every bill in the call is treated as
            // that one type.
            String billType = billDatas[0].getDataEntityType().getName();
            List<ImageInfo> imageInfoList = ImageInfo.buildImageInfoListByBillDatas(billDatas, params, billType);

            Map<String, String> billIdImageNoMap = new HashMap<>();
            // One bill always goes through the per-bill call, even if isasyn is "2". For example,
            // three bills with isasyn "1" make three calls, while three bills with isasyn "2" make
            // one batch call.
            if (imageInfoList.size() == 1 || SYN.equals(isAsyn)) {
                for (ImageInfo imageInfo : imageInfoList) {
                    String imageNumber = null;
                    try {
                        imageNumber = ImageServiceHelper.createImageInfo(imageInfo);
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                    if (StringUtils.isNotEmpty(imageNumber)) {
                        billIdImageNoMap.put(imageInfo.getBillId(), imageNumber);
                        log.info("同步方式成功生成影像编码 ：" + imageNumber);
                    }
                }
            } else {
                // The batch result is keyed by bill id, which is copied straight into the map.
                Map<String, ImageInfo> imageInfoBatch = ImageServiceHelper.createImageInfoBatch(imageInfoList);
                for (Map.Entry<String, ImageInfo> entry : imageInfoBatch.entrySet()) {
                    String billId = entry.getKey();
                    String imageNumber = entry.getValue().getImageNo();
                    billIdImageNoMap.put(billId, imageNumber);
                }
            }
            // Write-back happens only when the "imagenumber" parameter names a bill field.
            if (isFillImageNo) {
                List<Long> pkIds = new ArrayList<>(billDatas.length);
                for (DynamicObject billInfo : billDatas) {
                    // The cast requires Long primary keys.
                    pkIds.add(((Long) billInfo.getPkValue()));
                }
                // Only id and the target field are reloaded and then saved, which keeps the update
                // narrow.
                DynamicObject[] billInfos = BusinessDataServiceHelper.load(billType, "id," + imagenumberKey
                        , new QFilter[]{new QFilter("id", "in", pkIds)});
                if (billInfos != null && billInfos.length > 0) {
                    for (DynamicObject billInfo : billInfos) {
                        // Lookup uses the id as a string; a bill whose create failed gets null
                        // written into the field.
                        billInfo.set(imagenumberKey, billIdImageNoMap.get(billInfo.getString("id")));
                    }
                    SaveServiceHelper.update(billInfos);
                }
            }
        }
    }

    /**
     * Runs after the operation's transaction work to remove or discard images of deleted or
     * discarded bills.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] billDatas = e.getDataEntities();
        int billDatasLength = billDatas.length;
        if (billDatasLength <= 0) {
            log.info("影像编码创建与删除服务dataEntities的size为0");
            return;
        }
        OpBizRule bizRule = this.getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        log.info("影像服务配置 ：" + bizRule.getParameter());
        String operation = params.get("operation");
        if (DELETE_OP.equals(operation)) {
            // A single bill is looked up by bill id; if no mapping exists, nothing is deleted.
            if (billDatasLength == 1) {
                ImageInfo queryParam = new ImageInfo();
                String billId = billDatas[0].getPkValue().toString();
                queryParam.setBillId(billId);
                ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(queryParam);
                if (imageInfoInside == null) {
                    log.info(billId + "未查询到影像映射维护数据，不进行删除");
                    return;
                }
                // The delete runs in a new transaction; on failure it is logged and only that
                // transaction is marked for rollback, so the error does not reach the caller.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        ImageServiceHelper.deleteImage(imageInfoInside.getImageNo(), RequestContext.get().getUserName(), null);
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        txHandle.markRollback();
                    }
                }
            } else {
                List<String> billIds = new ArrayList<>(billDatasLength);
                for (DynamicObject billData : billDatas) {
                    String billId = billData.getPkValue().toString();
                    billIds.add(billId);
                }
                // Several bills are looked up in one query on the "billid" field; a null result
                // means there is nothing to delete.
                Map<String, ImageInfo> billImageInfoMap = ImageServiceNewHelper.getImageInfoInsideBatch(billIds, "billid");
                if (billImageInfoMap == null) {
                    log.info("批量删除影像，未找到影像数据");
                    return;
                }
                List<ImageInfo> deleteImageInfoList = new ArrayList<>(billImageInfoMap.size());
                billImageInfoMap.forEach((key, value) -> {
                    deleteImageInfoList.add(value);
                });
                // The found records are sent as JSON to a queue and deleted by its consumer. The
                // publisher is closed in finally even if serialization fails.
                MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.asynDeleteImage");
                try {
                    String jsonMessage = JSONUtils.toString(deleteImageInfoList);
                    pub.publish(jsonMessage);
                } catch (IOException ex) {
                    log.error("异步删除影像报错了：" + ex.getMessage(), ex);
                } finally {
                    pub.close();
                }
            }
        } else if (DISCARD_OP.equals(operation)) {
            if (billDatasLength == 1) {
                ImageInfo queryParam = new ImageInfo();
                String billId = billDatas[0].getPkValue().toString();
                queryParam.setBillId(billId);
                ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(queryParam);
                if (imageInfoInside == null) {
                    return;
                }
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // The discard notice carries the image number, the current user id and the
                        // bill id.
                        NoticeImageInfo noticeImageInfo = new NoticeImageInfo();
                        noticeImageInfo.setImageNo(imageInfoInside.getImageNo());
                        noticeImageInfo.setUserId(RequestContext.get().getUserId());
                        noticeImageInfo.setBillId(billId);
                        ImageServiceHelper.discardImage(noticeImageInfo);
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        txHandle.markRollback();
                    }
                }
            } else {
                List<String> billIds = new ArrayList<>(billDatasLength);
                for (DynamicObject billData : billDatas) {
                    String billId = billData.getPkValue().toString();
                    billIds.add(billId);
                }
                // Several bills are discarded by bill id in one call, with no lookup first.
                ImageServiceNewHelper.batchDiscardImage(billIds);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        OpBizRule bizRule = this.getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        for (String value : params.values()) {
            if (StringUtils.isNotEmpty(value)) {
                fieldKeys.add(value);
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        OpBizRule bizRule = this.getBizRule();
        log.info("单据插件发生异常，影像业务回滚");
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        log.info("rollbackOperation-读取影像服务配置 ：" + bizRule.getParameter());
        String operation = params.get("operation");
        if (SAVE_OP.equals(operation) || SUBMIT_OP.equals(operation)) {
            for (DynamicObject dynamicObject : e.getDataEntitys()) {
                Long fid = dynamicObject.getLong("id");
                // The bill number field is read only for the log line.
                String billNoKey = params.get("billno");
                String billNo = dynamicObject.getString(billNoKey);
                boolean fromDataBase = dynamicObject.getDataEntityState().getFromDatabase();
                log.info(billNo  + "发生了回滚， fromDataBase = " + fromDataBase);
                // A bill not loaded from the database was new in this operation, so its mapping
                // was created now and is removed. Existing bills keep their image.
                if (fromDataBase == false) {
                    // The mapping is looked up by the bill id as a string, and its image number is
                    // what gets deleted.
                    DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "imagenumber"
                            , new QFilter[]{new QFilter("billid", "=", String.valueOf(fid))});
                    if (billImageMap != null) {
                        String imageNo = billImageMap.getString("imagenumber");
                        ImageServiceHelper.deleteImage(imageNo, RequestContext.get().getUserName(), null);
                    }
                }
            }
        }
    }

}
