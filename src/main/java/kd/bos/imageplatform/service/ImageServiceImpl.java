/*
 * Maintains the task_billimagemap rows that tie a business bill (billid, billnumber, billtype and
 * an optional heterogeneid) to an image number and an image state, and passes each change on to
 * the other parties. Creation paths reuse an image number or build one from a matched strategy and
 * save the row. State paths such as imageReady, updateImageState, rescan, discard and delete
 * change the row first, then call the configured image system through NoticeImageSysFactory,
 * complete workflow tasks, notify the ssc task service, publish MQ messages and call synEas. Work
 * on one bill is serialized with DLock keys built from LOCK_PREFIX or ERP_SYNC_IMAGE_LOCK, and row
 * writes run in TX.requiresNew transactions. A one-thread static pool runs batch notifications
 * after the calling method has returned.
 */
package kd.bos.imageplatform.service;

import com.alibaba.fastjson.JSONObject;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.image.api.ImageService;
import kd.bos.image.dto.ImageStatusSynMessage;
import kd.bos.image.enums.ImageQueryTypeEnum;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.common.Dom4jUtil;
import kd.bos.imageplatform.common.ISSCXMLTrans;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.common.ImageSysEnum;
import kd.bos.imageplatform.common.SSCXMLTrans;
import kd.bos.imageplatform.helper.ImageRescanNoticeHelper;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;
import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.imageplatform.pojo.FpySendImageInfo;
import kd.bos.imageplatform.pojo.ImageReturnCode;
import kd.bos.imageplatform.pojo.ImageStateParamInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.pojo.ReceiveImageInfo;
import kd.bos.imageplatform.pojo.SendImageInfo;
import kd.bos.imageplatform.util.BillImageFacade;
import kd.bos.imageplatform.util.SSCImageHandler;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.imageplatform.util.TaskInterUtils;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述：影像接口实现类
 */
public class ImageServiceImpl implements ImageService {

    private static final Log log = LogFactory.getLog(ImageServiceImpl.class);
    public static final String NEEDIMAGESCAN = "needimagescan";
    public static final String ID_ISGEN_BILLTYPE_FBASEDATA_ID_ORG_FBASEDATA_ID = "id,isgen,billtype.FBasedataId,org.FBasedataId,imageprefix,israndom";
    public static final String ISGEN = "isgen";
    /**
     * 本地单线程线程池，用于执行异步任务
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(ImageServiceImpl.class.getName(), 1);

    /**
     * Created by the first constructor call and shared by every instance afterwards; getImageInfo
     * builds its reply with it, and imageReady and updateImageState also parse their input with
     * it.
     */
    private static ISSCXMLTrans xmlTrans = null;
    /**
     * 构造函数
     */
    public ImageServiceImpl() {

        if (null == xmlTrans) {
            xmlTrans = new SSCXMLTrans();
        }
    }

    /**
     * Image state written by discardImage and discardImageBatch; getSingleImagePhoto refuses to
     * open an image that is in this state.
     */
    private static final String DISCARD_STATE = "5";
    /**
     * States a heterogeneous caller may pass to createHeterogeneImageInfo and
     * synHeteroGeneImageInfo; any other value, including DISCARD_STATE, is rejected before any
     * lock is taken or any query runs.
     */
    private static final String[] LEGAL_STATUS = {"0", "2", "3", "4"};
    /**
     * Flow numbers passed to the iscb IscFlowService: the NEW_ name is used when isc_service_flow
     * holds a record with that number, otherwise the OLD_ name; the check is repeated on every
     * call.
     */
    private static final String NEW_FLOW_IMAGE_UPDATE = "KDflow_ImageUpdate(IERP-EAS)";
    private static final String OLD_FLOW_IMAGE_UPDATE = "BILLIMAGEMAP_EAS_UPDATE";
    /**
     * Delete counterparts of the update flow names, chosen by invokeIscbDeleteService with the
     * same existence check.
     */
    private static final String NEW_FLOW_IMAGE_DELETE = "KDflow_ImageDelete(IERP-EAS)";
    private static final String OLD_FLOW_IMAGE_DELETE = "BILLIMAGEMAP_EAS_DELETE";
    /**
     * Bill type for which viewPhoto(ViewImageVo) gathers upstream bills through ai_daptracker as
     * well as BOTP, and the only type whose related images are capped at 20.
     */
    private static final String GL_VOUCHER = "gl_voucher";
    /**
     * The per-bill lock key is LOCK_PREFIX + "/" + billId, so bill 100 locks
     * "/bos/image/imageReady//100"; imageReady, updateImageState and synHeteroGeneImageInfo all
     * build the key this exact way, which is what makes them exclude each other for the same bill.
     */
    private static final String LOCK_PREFIX = "/bos/image/imageReady/";

    /**
     * Concatenated directly with the heterogeneous id, with no extra slash;
     * createHeterogeneImageInfo waits for this lock without a time limit while
     * synHeteroGeneImageInfo gives up after 5000 ms, and the two share it for the same id.
     */
    private static final String ERP_SYNC_IMAGE_LOCK = "/bos/image/syncImage/";
    /**
     * Reply code compared against image system answers; FAIL is also what imageReady returns when
     * its input does not validate, and the per-image failure code in the status XML of
     * updateImageState.
     */
    public static final String SUCCESS = "1";
    public static final String FAIL = "0";
    /**
     * 描述：推工作流
     * @param ImageNumber 影像编码
     * @param orgId 组织ID
     * @param username 用户名
     * @param userId 投递人ID
     * @param billNumber 单据编号
     * @param billtype 单据标识
     * @return boolean
     */
    @Override
    public boolean startWorkFlow(String ImageNumber, String orgId, String username, String userId, String billNumber, String billtype) {

        // A factory failure is taken as "no image system to notify": the method returns true at
        // once and records no error.
        NoticeImageSysHelper instance = null;
        try{
            instance = NoticeImageSysFactory.getInstance();
        }catch (Exception e){
            return true;
        }
        try {
            NoticeImageSysStartWorkFlow startWorkFlow = new NoticeImageSysStartWorkFlow();
            startWorkFlow.setBarCode(ImageNumber);
            startWorkFlow.setOrgId(orgId);
            startWorkFlow.setBillNumber(billNumber);
            startWorkFlow.setUserId(userId);
            startWorkFlow.setUsername(username);
            startWorkFlow.setBilltype(billtype);
            // Starts as SUCCESS so that a null helper also counts as success.
            String result = SUCCESS;
            if (instance != null){
                result = instance.startWorkFlow(startWorkFlow);
            }
            // Any reply other than "1" is raised as KDBizException only to reach the catch below,
            // which turns it into a false result and an error record; nothing is thrown to the
            // caller.
            if (!result.equals(SUCCESS)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("调用影像触发代办出错，原因：%1$s", "ImageServiceImpl_14", "bos-image-formplugin"),
                                result));
            }
            return true;
        } catch (Exception e) {
            log.error("推待办任务失败:" + ImageNumber + e.getMessage(),e);
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setImageNo(ImageNumber);
            imageInfo.setBillData(e.getMessage());
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
            return false;
        }
    }

    /**
     * 描述：获取扫描首页
     * @param personId 人员Id
     * @param scanLocation 扫描位置
     * @return String
     */
    @Override
    public String getScanHomeUrl(String personId, String scanLocation, boolean allowShowAnnotation,
                                 boolean allowHideMask, boolean allowEditAnnotationMask, String language) {

        String url = null;
        NoticeImageSys2getScanHomeInfo scanHomeInfo = new NoticeImageSys2getScanHomeInfo();
        scanHomeInfo.setPersonId(personId);
        scanHomeInfo.setScanLocation(scanLocation);
        scanHomeInfo.setAllowShowAnnotation(allowShowAnnotation);
        scanHomeInfo.setAllowHideMask(allowHideMask);
        scanHomeInfo.setAllowEditAnnotationMask(allowEditAnnotationMask);
        scanHomeInfo.setLanguage(language);
        // Every failure from the factory or the image system, including a missing configuration,
        // is logged and rethrown as KDException carrying only the message; there is no fallback
        // URL.
        try {
            url = NoticeImageSysFactory.getInstance().getScanHomeUrl(scanHomeInfo);
        } catch (Exception e) {
            log.error("获取扫描首页失败，请检查影像配置是否正确:报错信息:" + e.getMessage());
            throw new KDException(e.getMessage());
        }
        return url;
    }

    /**
     * 描述：获取影像信息
     * @param inputXml 入参xml
     * @return String
     */
    @SuppressWarnings("unchecked")
    @Override
    public String getImageInfo(String inputXml) {
        // Removes every tab, CR and LF anywhere in the text, not only between tags, so a value
        // containing a line break reaches the parser with it removed; imageReady and
        // updateImageState normalize their input the same way.
        inputXml = inputXml.trim().replaceAll("\t|\r|\n", "");
        log.info("getImageInfo方法-start：" + inputXml);
        // Parsed with Dom4jUtil into BaseImageInfo entries; only the reply is built with xmlTrans.
        BaseImageList baseList = Dom4jUtil.getImageList(inputXml, BaseImageInfo.class);
        BaseImageList newList = new BaseImageList();
        SSCImageHandler imageHandler = new SSCImageHandler();
        List<BaseImageInfo> imageList = baseList.getImageList();
        // A request without entries gets the XML of an empty list, not null.
        if (imageList == null || imageList.size() == 0) {
            return xmlTrans.bulidXml(newList);
        }
        // Only the first entry's isFPY flag is read, and it selects the richer FpySendImageInfo
        // form for every entry of the batch.
        boolean isFPY = "1".equals(imageList.get(0).getIsFPY());

        // Collecting into a set drops repeated image numbers and makes the reply follow HashSet
        // order, so the reply can list the numbers in another order than the request and lists
        // each only once.
        Set<String> imageNoSet = new HashSet<>(16);
        for(BaseImageInfo imageInfo : imageList){
            imageNoSet.add(imageInfo.getImageNo());
        }

        // One query for the whole set; a number without a map row is simply absent from the
        // returned map.
        HashMap<String, DynamicObject> imageInfoInsideBatch = getImageInfoInsideBatchByNo(imageNoSet);

        for (String imageNo : imageNoSet) {
            DynamicObject mapObj = imageInfoInsideBatch.get(imageNo);
            if(mapObj != null){
                if (isFPY) {
                    SendImageInfo imageInfo = imageHandler.getImageInfo(mapObj);
                    FpySendImageInfo fpySendImageInfo = new FpySendImageInfo();
                    // Copies every bean property with the same name and type from the
                    // SendImageInfo into the FPY object before the FPY-only fields are filled.
                    copy(imageInfo,fpySendImageInfo);
                    fpySendImageInfo.setApplierUserName(imageInfo.getApplier());
                    //单据类型名称
                    QFilter filter = new QFilter("number","=",imageInfo.getBilltype());
                    // The bill type name comes from bos_formmeta by form number; a missing form
                    // gives an empty string rather than null.
                    DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_formmeta", "name",new QFilter[]{filter});
                    fpySendImageInfo.setBillTypeName(Optional.ofNullable(billTypeObj).map(obj->obj.getString("name")).orElse(""));
                    //公司名称
                    DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(mapObj.getString("creatororgid"), "bos_org", "name,number");
                    // Company name and number come from the creator org; a missing org leaves both
                    // as empty strings.
                    fpySendImageInfo.setApplierCompany(Optional.ofNullable(orgDynObj).map(obj->obj.getString("name")).orElse(""));
                    fpySendImageInfo.setApplierCompanyNum(Optional.ofNullable(orgDynObj).map(obj->obj.getString("number")).orElse(""));
                    // Escaping runs once, after every value is set, because escapeXMLSpecialChar
                    // applied twice would escape the entities it produced.
                    transferredXml(fpySendImageInfo);
                    newList.addImageList(fpySendImageInfo);
                } else {
                    SendImageInfo imageInfo = imageHandler.getImageInfo(mapObj);
                    transferredXml(imageInfo);
                    newList.addImageList(imageInfo);
                }
            } else {
                // A number without a map row still gets an entry, marked selfCreated "false", so
                // every requested number appears in the reply.
                SendImageInfo sendImageInfo = new SendImageInfo();
                sendImageInfo.setImageNo(escapeXMLSpecialChar( imageNo));
                sendImageInfo.setSelfCreated(String.valueOf(Boolean.FALSE));
                newList.addImageList(sendImageInfo);
            }
        }
        return xmlTrans.bulidXml(newList);
    }

    /**
     * Loads the map rows for the given numbers in one query and keys them by imagenumber; if two
     * rows share a number the one read last wins, and no rows give an empty map, never null.
     */
    private HashMap<String, DynamicObject> getImageInfoInsideBatchByNo(Set<String> imageNoSet) {
        HashMap<String, DynamicObject> imageInfoMap = new HashMap<>(16);
        QFilter filter = new QFilter("imagenumber", "in", imageNoSet);
        DynamicObjectCollection imageInfoCollection = QueryServiceHelper.query("task_billimagemap",
                "id,billid,billtype,imagenumber,billnumber,scanuserid,imagestate,creator,wfprocessingid,creatororgid,createbyxh",
                new QFilter[] { filter });
        if (imageInfoCollection == null || imageInfoCollection.size() == 0) {
            return imageInfoMap;
        }
        for (DynamicObject imageInfo : imageInfoCollection) {
            imageInfoMap.put(imageInfo.getString("imagenumber"), imageInfo);
        }
        return imageInfoMap;
    }

    /**
     * 方法描述：根据单据id、影像编码或单据编号批量获取影像信息，
     * 且id和影像编码必须为1对1关系
     * @param idsOrNumbers BILLID/IMAGENUMBER/BILLNUMBER
     * @param field resultkey (eg:"imagenumber,billid,billnumber")
     * @return java.util.Map<java.lang.String, kd.bos.image.pojo.ImageInfo>
     */
    @Override
    public Map<String, ImageInfo> getImageInfoInsideBatch(List<String> idsOrNumbers, String field) {
        // Rows become ImageInfo objects keyed by the value of the column named in field, so field
        // must be one of the three ImageQueryTypeEnum column names; any other value, or a null
        // load result, returns null rather than an empty map.
        Map<String, ImageInfo> imageInfoMap = new HashMap<>(16);
        DynamicObject[] imageResult = null;
        // An empty list returns null, not an empty map, so callers must handle null for both an
        // empty input and an unknown field.
        if(idsOrNumbers.isEmpty()){
            return null;
        }
        // The branches differ only in the filtered column; all of them select the same column
        // list, so whichever column is used as the key has always been loaded.
        if (ImageQueryTypeEnum.BillId.getField().equals(field)){
            QFilter filter = new QFilter("billid", "in", idsOrNumbers);
            QFilter[] qFilters = new QFilter[]{filter};
            imageResult = BusinessDataServiceHelper.load("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,"
                            + "creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        }else if(ImageQueryTypeEnum.ImageNumber.getField().equals(field)){
            QFilter filter = new QFilter("imagenumber", "in", idsOrNumbers);
            QFilter[] qFilters = new QFilter[]{filter};
            imageResult = BusinessDataServiceHelper.load("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,"
                            + "creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        }else if (ImageQueryTypeEnum.BillNumber.getField().equals(field)){
            QFilter filter = new QFilter("billnumber", "in", idsOrNumbers);
            QFilter[] qFilters = new QFilter[]{filter};
            imageResult = BusinessDataServiceHelper.load("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,"
                            + "creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        }else {
            return null;
        }
        for(DynamicObject obj: imageResult){
            ImageInfo resultImageInfo = new ImageInfo();
            resultImageInfo.setBillId(obj.getString("billid"));
            resultImageInfo.setBillNo(obj.getString("billnumber"));
            resultImageInfo.setBilltype(obj.getString("billtype"));
            resultImageInfo.setCreator(obj.getString("creator"));
            resultImageInfo.setImageNo(obj.getString("imagenumber"));
            resultImageInfo.setOrgId(obj.getString("creatororgid"));
            resultImageInfo.setProcessingId(obj.getString("wfprocessingid"));
            resultImageInfo.setImageState(obj.getString("imagestate"));
            resultImageInfo.setScanclientip(obj.getString("scanclientip"));
            resultImageInfo.setScanuserId(obj.getString("scanuserid"));
            resultImageInfo.setCreatetime(obj.getDate("createtime"));
            resultImageInfo.setImageScan(obj.getString("needimagescan"));
            // Keying by the requested column makes several rows with the same bill number collapse
            // into the one read last, which is why the Javadoc requires a one-to-one relation.
            imageInfoMap.put(obj.getString(field), resultImageInfo);
        }
        return imageInfoMap;
    }

    /**
     * 描述：影像就绪接口，入参为影像批量xml
     * @param inputXml 入参xml
     * @return String
     */
    public String imageReady(String inputXml) {
        // Takes a batch of image-ready entries and returns the last input image number, or FAIL
        // when any number has no map row; invokeSynBillImageMap treats every non-FAIL value as
        // success. For each bill it locks, reloads, merges the input, saves the row plus a
        // ready-queue entry and completes the workflow task; after the loop the ssc service,
        // synEas and MQ are told about the whole batch.
        inputXml = inputXml.trim().replaceAll("\t|\r|\n", "");
        log.info("影像就绪，入参：" + inputXml);
        // The parsed entries are ReceiveImageInfo instances, which the cast further down relies
        // on.
        BaseImageList baseImageList = xmlTrans.parseXml(inputXml, ReceiveImageInfo.class);
        Map<String, ImageInfo> sscParams = new HashMap<>(4);
        SSCImageHandler sscImageHandler = new SSCImageHandler();
        BillImageFacade billImageFacade = new BillImageFacade();

        // Validation happens before any write, so a batch with even one unknown number changes
        // nothing.
        Map<String, DynamicObject> billIdImageNoMap = validateImageReadyParam(baseImageList);
        // null表示入参的影像编码中存在不在影像集合的编码，返回失败
        if(billIdImageNoMap == null){
            return FAIL;
        }

        // Rows still in state "0" are taken from the validation snapshot, before the loop below
        // changes their state, and handed to minusCreditPointsByExpireImage.
        List<DynamicObject> needMinusCreditsPointBill = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObject> entry : billIdImageNoMap.entrySet()) {
            DynamicObject billImageInfo = entry.getValue();
            String imageState = billImageInfo.getString("imagestate");
            if(imageState.equals("0")){
                needMinusCreditsPointBill.add(billImageInfo);
            }
        }
        // 扣除过期影像积分
        sscImageHandler.minusCreditPointsByExpireImage(needMinusCreditsPointBill);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the input must not
        // repeat an image number; this happens after the credit-point step has already run.
        Map<String, BaseImageInfo> imageNoMap = baseImageList.getImageList().stream()
                .collect(Collectors.toMap(BaseImageInfo::getImageNo, Function.identity()));
        // Gathers number, bill id and state of each saved row so that synEas is called once after
        // the loop.
        List<ImageInfo> syncEasList = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObject> entry : billIdImageNoMap.entrySet()) {
            String billId = entry.getKey();
            // A bill whose lock is not obtained within 5000 ms is skipped without error: its row
            // is not updated, yet its image number still goes to MQ and can still be the returned
            // value.
            try (DLock dLock = DLock.create(LOCK_PREFIX + "/" + billId).fastMode()) {
                if (dLock.tryLock(5000)) {
                    String imageNo = entry.getValue().getString("imagenumber");
                    // Reloads the row by image number inside the lock so the update starts from
                    // the stored data rather than from the copy read during validation.
                    DynamicObject[] billImages = billImageFacade.getMapObjbyImageNo(imageNo);
                    DynamicObject billImage = billImages != null && billImages.length > 0 ? billImages[0] : null;
                    if(billImage!=null){

                        //==== 根据影像编码获取影像信息，并将信息更新到维护表
                        sscImageHandler.buildBillImageInfo(billImage, imageNoMap.get(imageNo));

                        // The cast holds because the list was parsed with ReceiveImageInfo.class;
                        // only the scan user id is taken from it, for the ssc notice.
                        ReceiveImageInfo imageInfo= (ReceiveImageInfo) imageNoMap.get(imageNo);
                        ImageInfo sscImageInfo = new ImageInfo();
                        sscImageInfo.setBillId(billId);
                        sscImageInfo.setScanuserId(imageInfo.getScanUserID());
                        // Keyed by bill id, so a single ssc call covers the whole batch.
                        sscParams.put(billId, sscImageInfo);
                        // Read after buildBillImageInfo has merged the input, so synEas receives
                        // the new state.
                        ImageInfo synParams = new ImageInfo();
                        synParams.setImageNo(billImage.getString("imagenumber"));
                        synParams.setBillId(billImage.getString("billid"));
                        synParams.setImageState(billImage.getString("imagestate"));
                        syncEasList.add(synParams);

                        // Saving the row and writing the ready-queue entry share one new
                        // transaction; pushWorkFlow runs after it closes, in its own transaction,
                        // so a workflow failure leaves both writes in place.
                        try(TXHandle txHandle = TX.requiresNew("saveImageReady")){
                            SaveServiceHelper.save(new DynamicObject[]{billImage});

                            // 写入影像就绪队列表
                            saveImageQueue(billImage);
                        }

                        // 推工作流
                        pushWorkFlow(billImage);

                    }
                }
            }
        }

        // The ssc notice is best effort: errors are logged and the method still goes on to synEas
        // and MQ.
        try {
            DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","uploadImage",
                    new Object[]{sscParams});
        } catch (Exception e) {
            log.error("通知共享状态变更出错：" + e.getMessage(), e);
        }
        // 同步EAS
        synEas(syncEasList, false);

        //==== 发送影像信息到MQ
        TaskInterUtils.batchSendAllImageInfo2Mq(imageNoMap.keySet());

        // 返回入参中最后一个影像编码
        return baseImageList.getImageList().get(baseImageList.getImageList().size() - 1).getImageNo();
    }

    /**
     * 影像就绪接口入参校验
     *
     * @param baseImageList 待校验对象
     * @return 影像编码不合法，返回null，反之，返回单据id和影像映射维护数据对象的映射
     */
    private Map<String, DynamicObject> validateImageReadyParam(BaseImageList baseImageList) {
        // Loads the rows for all requested numbers and returns them keyed by billid, or null when
        // nothing is found or any requested number is missing; for input {A, B} with a row only
        // for A, B stays in the set and the result is null.
        List<BaseImageInfo> imageList = baseImageList.getImageList();
        // Keyed by billid, so two numbers mapped to one bill keep only the row read last.
        Map<String, DynamicObject> billImageMap = new HashMap<>(imageList.size());
        Set<String> imageNoSet = imageList.stream().map(BaseImageInfo::getImageNo).collect(Collectors.toSet());
        log.info("入参的影像编码集合：" + imageNoSet);
        DynamicObject[] billImages = new BillImageFacade().getBillImageMapByImageNoSet(imageNoSet);
        if (billImages == null || billImages.length == 0) {
            return null;
        }
        for(DynamicObject billImage : billImages){
            String imageNumber = billImage.getString("imagenumber");
            String billId = billImage.getString("billid");
            billImageMap.put(billId, billImage);
            imageNoSet.remove(imageNumber);
        }
        if (!imageNoSet.isEmpty()) {
            return null;
        }
        return billImageMap;
    }

    /**
     * 向影像就绪队列表写入数据
     *
     * @param billImage 影像映射维护数据对象
     */
    private void saveImageQueue(DynamicObject billImage) {
        // State "4" with an existing queue entry for the same bill and number calls
        // changeRecStatus with "retry" instead of inserting a second entry; every other case
        // inserts a new task_imagequeue row stamped with the current time.
        String billId = billImage.getString("billid");
        String imageNumber = billImage.getString("imagenumber");
        String imageState = billImage.getString("imagestate");
        // 异常影像已存在，做流转操作
        if ("4".equals(imageState) && InvoiceUtil.isExistImagequeue(billId, imageNumber)) {
            InvoiceUtil.changeRecStatus(billId, imageNumber, "retry");
            return;
        }

        // 生成电子凭证就绪队列
        DynamicObject imageQueueObj = BusinessDataServiceHelper.newDynamicObject("task_imagequeue");
        imageQueueObj.set("billid", billId);
        imageQueueObj.set("imagenumber", imageNumber);
        imageQueueObj.set("creatime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{imageQueueObj});
    }

    /**
     * 影像就绪推动工作流
     *
     * @param billImage 影像映射信息
     */
    private void pushWorkFlow(DynamicObject billImage) {
        // Without a workflow task id on the row there is nothing to complete; the caller's save
        // has already happened.
        String taskId = billImage.getString("wfprocessingid");
        if(StringUtils.isEmpty(taskId)) {
            log.info("影像映射维护表未记录到工作流任务Id,不执行推工作流");
            return;
        }
        String user = billImage.getString("scanuserid");
        // scanuserid is parsed as a long; a null or non-numeric value makes parseLong throw, and
        // the current user completes the task instead.
        Long userId = 0L;
        try{
            userId = Long.parseLong(user);
        }catch(Exception e){
            userId = RequestContext.get().getCurrUserId();
        }
        // The task is completed with decision "Consent" in its own transaction; any error is only
        // logged, so imageReady, updateImageState and synHeteroGeneImageInfo go on with their
        // notifications.
        try(TXHandle handle = TX.requiresNew("pushworkflow") ){
            try {
                WorkflowServiceHelper.completeTask(Long.valueOf(taskId), userId, "Consent",
                        ResManager.loadKDString("上传影像成功", "ImageServiceImpl_8",
                                "bos-image-formplugin"));
            }catch (Exception e){
                log.error("单据" + billImage.getString("billnumber") +"imageReady推工作流出错：" + e);
            }
        }
    }

    /**
     * 描述：影像复核接口
     * @param imageInfo ImageInfo
     * @return ImageInfo
     */
    @Override
    public ImageInfo auditImage(ImageInfo imageInfo) {
        // Passes the request straight to the configured image system; unlike startWorkFlow, a
        // factory failure is thrown to the caller.
        NoticeImageSysHelper auditInfo = NoticeImageSysFactory.getInstance();
        return auditInfo.auditImage(imageInfo);
    }

    /**
     * 描述：更新影像维护状态
     * @param inputXml 入参
     * @return String
     */
    public String updateImageState(String inputXml) {
        // Applies a batch of state changes sent as XML and returns a status XML with "1" or "0"
        // per distinct input number, or null for an empty batch. States 2 and 4 update existing
        // rows one by one under the bill lock; every other state is built as one batch by
        // SSCImageHandler.
        inputXml = inputXml.trim().replaceAll("\t|\r|\n", "");
        log.info("修改影像状态：" + inputXml);
        // Entries are ImageStateParamInfo instances, which the cast in the loop relies on.
        BaseImageList baseList = xmlTrans.parseXml(inputXml, ImageStateParamInfo.class);
        SSCImageHandler imageHandler = new SSCImageHandler();
        List<BaseImageInfo> imageList = baseList.getImageList();
        if (imageList == null || imageList.size() == 0) {
            return null;
        }
        BillImageFacade billImageFacade = new BillImageFacade();
        Map<String, String> resultMap = new HashMap<>(imageList.size());
        HashMap<String, ImageStateParamInfo> hasImageMap = new HashMap<>();
        HashMap<String, ImageStateParamInfo> noImageMap = new HashMap<>();
        // step 1: 构建影像编码对象映射集合，状态不为已上传或者异常的影像编码集合，即无影像集合
        for(BaseImageInfo imageInfo : imageList){
            ImageStateParamInfo imageStateParamInfo = (ImageStateParamInfo) imageInfo;
            // State 2 or 4 goes to hasImageMap and any other value to noImageMap; a number
            // repeated in the input keeps only its last entry in its map.
            int state = imageStateParamInfo.getState();
            // 已上传或者异常，需要关注影像维护表数据是否存在
            if(state != 2 && state != 4){
                noImageMap.put(imageInfo.getImageNo(), imageStateParamInfo);
            }else{
                hasImageMap.put(imageInfo.getImageNo(), imageStateParamInfo);
            }
            // Every number starts as FAIL and becomes SUCCESS only once its row is written, so
            // skipped or missing rows are reported as failures.
            resultMap.put(imageInfo.getImageNo(), FAIL);
        }

        // step 2: 初始化SSC入参对象列表和EAS入参对象列表
        Map<String, ImageInfo> sscParams = new HashMap<>(4);
        List<ImageInfo> syncEasList = new ArrayList<>(10);

        // step 3: 处理状态为已上传或异常的影像编码
        if(hasImageMap.size() > 0) {
            // 影像编码查询结果
            DynamicObject[] hasImageData = billImageFacade.getBillImageMapByImageNoSet(hasImageMap.keySet());
            // Numbers with no map row are absent from the loaded rows and stay FAIL.
            if (hasImageData != null && hasImageData.length > 0) {
                for (DynamicObject billImage : hasImageData) {
                    String billId = billImage.getString("billId");
                    try (DLock dLock = DLock.create(LOCK_PREFIX + "/" + billId).fastMode()) {
                        // A lock timeout after 5000 ms skips the bill and leaves its result FAIL.
                        if (dLock.tryLock(5000)) {
                            String imageNo = billImage.getString("imagenumber");
                            // Reloaded inside the lock, as in imageReady, so the update starts
                            // from stored data.
                            DynamicObject[] billImages = billImageFacade.getMapObjbyImageNo(imageNo);
                            DynamicObject billImageInfo = billImages != null && billImages.length > 0 ? billImages[0] : null;
                            if (billImageInfo != null) {
                                // The requested state is stored as its decimal text, e.g. 4
                                // becomes "4".
                                String currImageState = String.valueOf(hasImageMap.get(imageNo).getState());
                                String scanUserId = hasImageMap.get(imageNo).getScanUserID();

                                ImageInfo sscImageInfo = new ImageInfo();
                                sscImageInfo.setBillId(billId);
                                sscImageInfo.setScanuserId(hasImageMap.get(imageNo).getScanUserID());
                                sscParams.put(billId, sscImageInfo);
                                ImageInfo synParams = new ImageInfo();
                                synParams.setImageNo(imageNo);
                                synParams.setBillId(billId);
                                synParams.setImageState(currImageState);
                                syncEasList.add(synParams);


                                // 更新影像映射表
                                billImageInfo.set("imagestate", currImageState);
                                // Besides the state, stores the scan user sent in the input and
                                // sets both modifier and nextscanuserid to the current user.
                                billImageInfo.set("modifytime", new Date());
                                billImageInfo.set("modifier", RequestContext.get().getCurrUserId());
                                billImageInfo.set("scanuserid", scanUserId);
                                billImageInfo.set("nextscanuserid", RequestContext.get().getCurrUserId());

                                // Same order as imageReady: row and queue entry in one
                                // transaction, then the workflow outside it.
                                try(TXHandle txHandle = TX.requiresNew("saveImageReady")){
                                    SaveServiceHelper.save(new DynamicObject[]{billImageInfo});

                                    // 写入影像就绪队列表
                                    saveImageQueue(billImageInfo);
                                }
                                // 推工作流
                                pushWorkFlow(billImageInfo);
                                resultMap.put(imageNo, SUCCESS);
                            }
                        }
                    }
                }
            }
        }

        // step4: 处理状态不为已上传或异常的影像编码
        if(noImageMap.size() > 0){
            // 影像编码集合生成的影像维护数据对象
            DynamicObject[] billImages = imageHandler.buildBillImageInfoAndUpdateTask(noImageMap);
            // buildBillImageInfoAndUpdateTask returns the rows to save for these numbers; each
            // returned number is marked SUCCESS before the single batch save below.
            if (billImages != null && billImages.length > 0) {
                for(DynamicObject billImage : billImages) {
                    ImageInfo synParams = new ImageInfo();
                    synParams.setImageNo(billImage.getString("imagenumber"));
                    synParams.setBillId(billImage.getString("billId"));
                    synParams.setImageState(billImage.getString("imagestate"));
                    syncEasList.add(synParams);
                    resultMap.put(billImage.getString("imagenumber"), SUCCESS);
                }
                SaveServiceHelper.save(billImages);
            }
        }

        // sscParams only holds bills from the state 2 and 4 branch, so the other states do not
        // reach the ssc service through this call.
        try {
            DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","uploadImage",
                    new Object[]{sscParams});
        } catch (Exception e) {
            log.error("通知共享状态变更出错：" + e.getMessage(), e );
        }
        // 同步EAS
        synEas(syncEasList, false);
        // MQ receives every input number, whether or not its update succeeded.
        TaskInterUtils.batchSendAllImageInfo2Mq(imageList.stream()
                .map(BaseImageInfo::getImageNo).collect(Collectors.toSet()));
        List<ImageReturnCode> imageReturnCodes = new ArrayList<>(10);
        // Keys are escaped because they are echoed into the reply XML.
        for(Map.Entry<String,String> entry : resultMap.entrySet()){
            imageReturnCodes.add(new ImageReturnCode(escapeXMLSpecialChar(entry.getKey()),entry.getValue()));
        }
        return xmlTrans.bulidStatusXml(imageReturnCodes);
    }

    /**
     * 描述：查看影像
     * @param imageNumber 影像编码
     * @param userID 用户Id
     * @param userName 用户名
     * @return String
     */
    @Override
    @Deprecated
    public String viewPhoto(String imageNumber, String userID, String userName) {

        // Only a single number (no comma) is checked against the map: a missing row or state "0"
        // returns null without contacting the image system; a comma-separated list skips this
        // check.
        if(!imageNumber.contains(",")){
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setImageNo(imageNumber);
            ImageInfo imageInfoInside = getImageInfoInside(imageInfo);
            if(imageInfoInside == null || "0".equals(imageInfoInside.getImageState())){
                return null;
            }
        }

        String url = null;
        NoticeImageSysViewInfo viewPhotoInfo = new NoticeImageSysViewInfo();
        viewPhotoInfo.setBarCode(imageNumber);
        viewPhotoInfo.setViewPersonId(userID);
        viewPhotoInfo.setViewPersonName(userName);
        // Image system errors are logged and give null, the same result as "nothing to show".
        try {
            url = NoticeImageSysFactory.getInstance().viewPhoto(viewPhotoInfo);
        }catch (Exception e){
            log.error("查看影像报错:" + e.getMessage(),e);
        }
        return url;
    }

    /**
     * Builds the view request, including the mobile flag and view type, and lets any exception
     * reach the caller, which puts its message into the ViewImageVo.
     */
    private String viewPhotoInside(String imageNumber, String userID, String userName,
                                  boolean isMobile, String type) throws Exception {
        NoticeImageSysViewInfo viewPhotoInfo = new NoticeImageSysViewInfo();
        viewPhotoInfo.setBarCode(imageNumber);
        viewPhotoInfo.setViewPersonId(userID);
        viewPhotoInfo.setViewPersonName(userName);
        viewPhotoInfo.setApp(isMobile);
        viewPhotoInfo.setType(type);

        return NoticeImageSysFactory.getInstance().viewPhoto(viewPhotoInfo);

    }

    /**
     * 方法描述：影像查看接口，开启关联查看时联查上游单据的影像
     *
     * @param viewImageVo:
     * @return kd.bos.image.pojo.ViewImageVo
     */
    @Override
    public ViewImageVo viewPhoto(ViewImageVo viewImageVo) {
        String billId = viewImageVo.getBillId();
        // The isrelatedview system parameter switches related viewing on; null means off, and a
        // non-null value must be a Boolean for the cast.
        Object isRelatedView = SSCImageUtils.getImageSysParams("isrelatedview");
        boolean relatedViewFlag = false;
        if(isRelatedView != null){
            relatedViewFlag = (boolean)isRelatedView;
        }
        // 影像系统标识
        String imageSys = viewImageVo.getImageSys();
        //获取启用状态的影像系统
        ImageSysInfo enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        if(imageSys == null){
            imageSys = enableImageSysInfo.getNumber();
        }

        // 超出处理标识
        boolean isOverflow = false;
        String billType = viewImageVo.getBilltype();
        // Vouchers take the DAP plus BOTP path and are the only bills whose related images are
        // capped.
        boolean isGlvoucher = GL_VOUCHER.equals(billType);
        log.info("单据类型 ：" + billType + ",是否为凭证：" + isGlvoucher);

        // 判断是采用单影像查看还是多影像查看
        if(relatedViewFlag && supportMultiViewImage(enableImageSysInfo)){
            // Related view needs the parameter on and supportMultiViewImage true; a voucher also
            // needs a numeric id, otherwise it takes the non-voucher branch, finds no BOTP sources
            // and ends in the single view.
            if (isGlvoucher && StringUtils.isNumeric(billId)) {
                // 凭证上游单据查询
                HashSet<Long> billIds = new HashSet<>(16);
                // The voucher's own id is included so its images appear alongside those of its
                // upstream bills.
                billIds.add(Long.parseLong(billId));
                try {
                    // Any exception stops the gathering but keeps the ids collected so far, so at
                    // least the voucher's own images can still be shown.
                    Map<String, HashSet<Long>> directRelationBill = getVoucherDirectRelationBill(Long.parseLong(billId));
                    if (directRelationBill != null) {
                        log.info(billId + "凭证DAP上游单据类型个数：" + directRelationBill.size());
                        directRelationBill.values().forEach(billIds::addAll);
                        log.info(billId + "凭证DAP上游单据个数：" + billIds.size());
                        // For each DAP bill type the BOTP sources of those bills are added too,
                        // reaching two levels upstream of the voucher.
                        for (Map.Entry<String, HashSet<Long>> entry : directRelationBill.entrySet()) {
                            String dapBillType = entry.getKey();
                            HashSet<Long> dapBills = entry.getValue();
                            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper
                                    .findSourceBills(dapBillType, dapBills.toArray(new Long[0]));
                            if (botpMap != null && !botpMap.isEmpty()) {
                                Collection<HashSet<Long>> values = botpMap.values();
                                values.forEach(billIds::addAll);
                            }
                        }
                    }
                }catch (Exception e){
                    log.error("凭证联查DAP上游单据或BOTP上游单据时异常："+ e);
                }
                // True means more than 20 viewable images were found; the method then falls
                // through to the single view, which appends the overflow note to its message.
                isOverflow = getRelatedImagePhoto(billIds, viewImageVo, billId, true);
                if (!isOverflow) {
                    return viewImageVo;
                }
            } else {
                // 非凭证上游单据查询
                Map<String, HashSet<Long>> sourceBills = null;
                // Non-voucher bills use BOTP only, and only with a numeric id; otherwise
                // sourceBills stays null and the single view is used.
                if (StringUtils.isNumeric(billId)) {
                    sourceBills = BFTrackerServiceHelper.findSourceBills(viewImageVo.getBilltype(), new Long[] {Long.valueOf(billId)});
                }
                // Once a source map exists the method returns here even if it holds no ids, so the
                // single view is not tried in that case and the VO carries neither URL nor
                // message.
                if (sourceBills != null && sourceBills.size() > 0) {
                    Collection<HashSet<Long>> values = sourceBills.values();
                    HashSet<Long> billIds = new HashSet<>();
                    values.forEach(billIds::addAll);
                    if (billIds.size() > 0) {
                        billIds.add(Long.parseLong(billId));
                        getRelatedImagePhoto(billIds, viewImageVo, billId, false);
                    } else {
                        log.info(billId + "无上游单据");
                    }
                    return viewImageVo;
                }
            }
        }
        // Reached when related view is off or unsupported, when BOTP found no sources, or when a
        // voucher overflowed.
        getSingleImagePhoto(billId, viewImageVo, isGlvoucher, isOverflow);
        return viewImageVo;
    }

    /**
     * 描述：判断当前启用的影像系统是否支持关联影像查看
     * @param enableImageSys 启用的影像系统
     * @return boolean
     */
    private boolean supportMultiViewImage(ImageSysInfo enableImageSys){
        // True when the system declares multi-image support, or when its number equals the FPY,
        // FPY_IMC or DKWS_LINUX enum value whatever getSupportMult reports.
        String number = enableImageSys.getNumber();
        return enableImageSys.getSupportMult()
                || number.equals(ImageSysEnum.FPY.getValue())
                || number.equals(ImageSysEnum.FPY_IMC.getValue())
                || number.equals(ImageSysEnum.DKWS_LINUX.getValue());
    }
    /**
     * 描述：获取单据及其上游单据的影像信息
     * @param billIds billIds
     * @param viewImageVo viewImageVo
     * @param billId BILLID
     * @param isVoucher isVoucher
     * @return 凭证关联影像过多时返回true
     */
    private boolean getRelatedImagePhoto(HashSet<Long> billIds,ViewImageVo viewImageVo,
                                         String billId,boolean isVoucher){
        log.info("需要联查的单据：" + billIds);
        // 取所有billId对应的影像编码，例如单据类型为凭证时，需要查询凭证上游dap单据对应的影像信息
        QFilter billidsFilter = new QFilter("billid", "in", billIds.stream().map(Object::toString).collect(Collectors.toSet()));
        // Bill ids are converted to strings for the billid comparison.
        DynamicObjectCollection billImageMaps = QueryServiceHelper.query("task_billimagemap",
                "id,billid,billtype,imagenumber,imagestate",
                new QFilter[] { billidsFilter });
        // Picks "current voucher" or "this bill" wording for every message below.
        String prefix = isVoucher ? ResManager.loadKDString("当前凭证",
                "ImageServiceImpl_23",  "bos-image-formplugin") :
                ResManager.loadKDString("此单据", "ImageServiceImpl_24", "bos-image-formplugin");

        // No map rows at all means none of the bills needs images; false is returned so no
        // overflow note is added.
        if (billImageMaps == null || billImageMaps.size() == 0) {
            viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无需上传影像",
                    "ImageServiceImpl_10", "bos-image-formplugin"), prefix).concat("。"));
            return false;
        }

        // 当前单据对应的影像编码排在最前
        List<String> imageNoList = new ArrayList<>(billImageMaps.size());
        int count = 0;
        // Rows in state "0" are skipped; rows of the requested bill are inserted at the front, so
        // rows [B (other), A (current), C (other)] give [A, B, C]. count ends equal to the list
        // size.
        for(DynamicObject billImageMap : billImageMaps){
            String state = billImageMap.getString("imagestate");
            // 状态为未上传影像不展示
            if (!"0".equals(state)) {
                String imageNumber = billImageMap.getString("imagenumber");
                if (billId.equals(billImageMap.getString("billid"))) {
                    imageNoList.add(0, imageNumber);
                } else {
                    imageNoList.add(imageNumber);
                }
                count++;
            }
        }
        // 无已上传的影像
        if (imageNoList.size() == 0) {
            viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无影像，请先上传影像。",
                    "ImageServiceImpl_11", "bos-image-formplugin"), prefix));
            return false;
        }
        // Only vouchers are capped: 21 or more viewable images set the message and return true
        // without requesting a URL.
        if (isVoucher && count > 20) {
            viewImageVo.setMessage(ResManager.loadKDString("凭证DAP和BOTP上游单据影像过多，仅展示原单影像。",
                    "ImageServiceImpl_22",  "bos-image-formplugin"));
            return true;
        }

        String url = null;
        try {
            // All numbers go to the image system as one comma-separated barcode, e.g. "A,B,C".
            String barCodeStr = StringUtils.join(
                    imageNoList.toArray(), ",");
            url = viewPhotoInside(barCodeStr, viewImageVo.getUserId(), viewImageVo.getUserName(),
                    viewImageVo.isMobile(), viewImageVo.getType());
        } catch (Exception e) {
            viewImageVo.setMessage(String.format(ResManager.loadKDString("查看影像失败：%s", "ImageServiceImpl_33",
                    "bos-image-formplugin"), e.getMessage()));
        }
        // A failed request leaves url null, so only the error message is set.
        if(StringUtils.isNotEmpty(url)){
            viewImageVo.setUrl(url);
        }
        return false;
    }

    /**
     * 描述：查看单个单据
     * @param billId billiD
     * @param viewImageVo viewImageVo
     * @param isVoucher isVoucher
     * @param isOverflow isOverflow
     */
    private void getSingleImagePhoto(String billId,ViewImageVo viewImageVo,boolean isVoucher,
                                     boolean isOverflow){
        // Starts out requesting the image and is cleared by each case that cannot be shown.
        boolean needRequest = true;
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billId);
        // Looks up by bill id alone, since only billId is set on the probe object.
        imageInfo = getImageInfoInside(imageInfo);
        String prefix = isVoucher ? ResManager.loadKDString("当前凭证",
                "ImageServiceImpl_23",  "bos-image-formplugin") :
                ResManager.loadKDString("此单据", "ImageServiceImpl_24", "bos-image-formplugin");

        // No row means the bill never needed images.
        if(imageInfo == null){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无需上传影像",
                    "ImageServiceImpl_10", "bos-image-formplugin"), prefix));
            needRequest = false;
        }else{
            String imageState = imageInfo.getImageState();
            // A discarded image cannot be viewed, whatever else the row says.
            if(DISCARD_STATE.equals(imageState)){
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s影像已作废，无法查看",
                        "ImageServiceImpl_13", "bos-image-formplugin"), prefix));
                needRequest = false;
            } else if("0".equals(imageState)){
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无影像，请先上传影像。",
                        "ImageServiceImpl_11", "bos-image-formplugin"), prefix));
                // State "0" with needimagescan "2" is reported as "no image needed" instead of
                // "upload first".
                if("2".equals(imageInfo.getImageScan())) {
                    viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无需上传影像",
                            "ImageServiceImpl_10", "bos-image-formplugin"), prefix));
                }
                needRequest = false;
            }
        }
        if(!needRequest){
            // After an overflow the current reason is wrapped in the too-many-related-bills text,
            // which carries its own full stop; otherwise a full stop is appended here, since the
            // messages above end without one.
            if (isOverflow) {
                String message = viewImageVo.getMessage();
                viewImageVo.setMessage(String.format(ResManager
                                .loadKDString("%s，且凭证关联单据数量过多，不支持联查影像。",
                        "ImageServiceImpl_25", "bos-image-formplugin"), message));
            }else if (StringUtils.isNotEmpty(viewImageVo.getMessage())) {
                viewImageVo.setMessage(viewImageVo.getMessage().concat("。"));
            }
            return;
        }
        // Otherwise the image number is placed on the VO and a URL is requested; a failure
        // replaces the message with the error.
        viewImageVo.setImageNo(imageInfo.getImageNo());
        String url = null;
        try {
            url = viewPhotoInside(viewImageVo.getImageNo(), viewImageVo.getUserId(), viewImageVo.getUserName(),
                    viewImageVo.isMobile(), viewImageVo.getType());
        } catch (Exception e) {
            viewImageVo.setMessage(String.format(ResManager.loadKDString("查看影像失败：%s", "ImageServiceImpl_33",
                    "bos-image-formplugin"), e.getMessage()));
        }
        if(StringUtils.isNotEmpty(url)){
            viewImageVo.setUrl(url);
        }
    }

    /**
     * 描述：退扫
     * @param barCode 影像编码
     * @return String
     */
    @Override
    public String imageRscan(String barCode, String rescanMessage, String rescanPerson) {
        // The interface form of rescan always passes rescan type 1.
        return doImageRescan(barCode, rescanMessage, rescanPerson, 1);
    }

    /**
     * 描述：退扫
     * @param imageNumber 影像编码
     * @param rescanMessage 退扫原因
     * @param userId 用户id
     * @return String
     */
    public String imageRescan(String imageNumber, String rescanMessage, String userId, Integer rescanType) {
        return doImageRescan(imageNumber, rescanMessage, userId, rescanType);
    }

    /**
     * Moves an image from state 2 or 4 to "3" once the image system accepts the rescan, then
     * notifies ImageRescanNoticeHelper, MQ and synEas; the image system's reply text is returned
     * unchanged.
     */
    private String doImageRescan(String barCode, String rescanMessage, String userId, Integer rescanType) {

        NoticeImageSys2RescanInfo imageRscanInfo = new NoticeImageSys2RescanInfo();
        imageRscanInfo.setBarCode(barCode);
        imageRscanInfo.setRescanMessage(rescanMessage);
        // userId must parse as a long, otherwise NumberFormatException is thrown before the row is
        // read.
        imageRscanInfo.setRescanPerson(Long.parseLong(userId));

        QFilter filter = new QFilter("imagenumber", "=", barCode);
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                "id,imagestate,billid,modifytime", filters);
        // A missing map row means the bill has no image tracking at all.
        if (image ==  null) {
            throw new KDBizException(ResManager.loadKDString("此单据不支持影像!", "ImageServiceImpl_9",
                    "bos-image-formplugin"));
        }
        String imageState = image.getString("imagestate");
        // Only states "2" and "4" may be sent back for rescan; synHeteroGeneImageInfo's comment
        // names them uploaded and abnormal.
        if (!(imageState.equals("2") || imageState.equals("4"))) {
            throw new KDBizException(ResManager.loadKDString("只有影像就绪或者影像重传的影像才能退扫。",
                    "ImageServiceImpl_31", "bos-image-formplugin"));
        }
        String result;
        String billId;
        // The state is changed only after the image system call returns; if that call throws, the
        // row keeps its state and the message is rethrown as KDBizException. A save failure is
        // rethrown the same way, after the image system has already accepted.
        try {
            result = NoticeImageSysFactory.getInstance().rescan(imageRscanInfo);
            image.set("imagestate", "3");
            billId = updateImagestateIntoRescan(image);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // These notices run only after the save succeeded, so they never report a state that was
        // not stored.
        ImageRescanNoticeHelper.notice(barCode, rescanMessage, String.valueOf(rescanType), userId);
        // 状态同步到中台
        TaskInterUtils.sendAllImageInfo2Mq(barCode);
        // 通知EAS
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageNo(barCode);
        imageInfo.setBillId(billId);
        imageInfo.setImageState("3");
        synEas(Collections.singletonList(imageInfo), false);
        return result;
    }

    /**
     * 描述：取消退扫
     * @param barCode 影像编码
     * @param cancelMessage 取消原因
     * @param cancelUser 取消人Id
     * @return String
     */
    @Override
    public String cancelRescan(String barCode, String cancelMessage, String cancelUser) {
        // Mirror of rescan: only state "3" may be cancelled, the row goes back to "2" after the
        // image system accepts, and MQ and synEas are told; no rescan notice is sent.
        NoticeImageSysCancelRescanInfo cancelRescanInfo = new NoticeImageSysCancelRescanInfo();
        cancelRescanInfo.setBarCode(barCode);
        cancelRescanInfo.setCancelMessage(cancelMessage);
        // cancelUser must parse as a long.
        cancelRescanInfo.setCancelUser(Long.parseLong(cancelUser));

        QFilter filter = new QFilter("imagenumber", "=", barCode);
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                "id,imagestate,billid,modifytime", filters);
        if (image ==  null) {
            throw new KDBizException(ResManager.loadKDString("此单据不支持影像!", "ImageServiceImpl_9",
                    "bos-image-formplugin"));
        }
        String imageState = image.getString("imagestate");
        if (!imageState.equals("3")) {
            throw new KDBizException(ResManager.loadKDString("只有退回重扫状态的影像才能取消退扫。",
                    "ImageServiceImpl_32", "bos-image-formplugin"));
        }
        String result;
        String billId;
        // Same order as doImageRescan: image system first, then the state change and save, any
        // failure rethrown as KDBizException.
        try {
            result = NoticeImageSysFactory.getInstance().cancelRescan(cancelRescanInfo);
            image.set("imagestate", "2");
            billId = updateImagestateIntoRescan(image);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        TaskInterUtils.sendAllImageInfo2Mq(barCode);
        // 通知EAS
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageNo(barCode);
        imageInfo.setBillId(billId);
        imageInfo.setImageState("2");
        synEas(Collections.singletonList(imageInfo), false);
        return result;

    }

    /**
     * 描述：删除影像
     * @param imageNo 影像编码
     * @param userName 用户名
     * @param tag 删除标识
     * @return String
     */
    @Override
    public String deleteImage(String imageNo, String userName, String tag) {
        // Deletes the map row, plus its queue and invoice rows when images were uploaded, and then
        // tells the image system, synEas and the status_update topic; the result is "success"
        // unless the table deletion itself fails.
        log.info(userName + "调用deleteImage删除影像：" + imageNo);

        QFilter imageNoFilter = new QFilter("imagenumber", "=", imageNo);
        DynamicObject dyn = QueryServiceHelper.queryOne("task_billimagemap",
                "id,imagestate,billtype,billid,imagenumber,billnumber", new QFilter[]{imageNoFilter});
        // No map row means there is nothing to delete; the call still reports success.
        if (dyn == null) {
            return "success";
        }
        // Table rows are removed in their own transaction; a failure rolls it back and returns
        // "false" before any outside party is told.
        try (TXHandle txHandle = TX.requiresNew("deleteImage")) {
            try {
                deleteTableData(dyn);
            } catch (Exception e) {
                log.error("删除表数据时异常：" + e);
                txHandle.markRollback();
                return "false";
            }
        }

        // An error reading the enabled image system is swallowed; with no enabled system the image
        // system is not asked to delete, but synEas and MQ still run.
        ImageSysInfo enableImageSys = null;
        try{
            enableImageSys = SSCImageUtils.getEnableImageSysInfo();
        }catch (Exception e){
        }
        if(enableImageSys != null){
            //影像系统编码
            String imageSysNumber = enableImageSys.getNumber();
            //业务系统编码
            String externalErpNumber = enableImageSys.getExternalerpNumber();
            log.info("影像系统编码为：" + imageSysNumber + "；业务系统编码为：" + externalErpNumber);
            // Failures of this call are recorded for deleteImageRetry rather than thrown.
            noticeImageSysDeleteImage(dyn, userName);
        }
        // The publisher is closed in the finally block whatever happens in between.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi",
                "kd.bos.imageplatform.service.status_update");
        try {
            ImageInfo delParam = new ImageInfo();
            delParam.setImageNo(imageNo);
            // 同步EAS
            synEas(Collections.singletonList(delParam), true);
            // Built from the row read before deletion, with the state forced to "0" so subscribers
            // show the bill as having no uploaded image.
            ImageStatusSynMessage message = ImageStatusSynMessage.transformFromDynamic(dyn);
            // 单据删除同步我的报账（状态改为未上传影像）
            message.setImageState("0");
            publisher.publish(message);
        } catch (Exception e) {
            log.error("通知EAS或我的报账时异常：" + e);
            // Notification errors are logged only; the deletion has already committed, so the
            // result is still "success".
            return "success";
        } finally {
            publisher.close();
        }
        return "success";
    }

    /**
     * 方法描述：删除表中数据，
     * 未上传影像不删除电子凭证就绪表、发票表数据
     *
     * @param billImageInfo:
     */
    private void deleteTableData(DynamicObject billImageInfo){
        // The map row is always deleted; task_imagequeue and task_invoice rows with the same image
        // number are deleted only when the stored state is not "0".
        String imageState = billImageInfo.getString("imagestate");
        String imageNumber = billImageInfo.getString("imagenumber");
        QFilter filter = new QFilter("imagenumber", "=", imageNumber);
        // 删除影像映射数据
        deleteData("task_billimagemap", filter);
        if(!"0".equals(imageState)){

            // 删除电子凭证就绪队列表
            deleteData("task_imagequeue", filter);
            // 删除发票表
            deleteData("task_invoice", filter);
        }
    }

    /**
     * 描述：通知影像系统删除影像，失败时记录异常信息
     * @param billImageInfo 影像维护信息
     * @param userName 操作用户名
     */
    private void noticeImageSysDeleteImage(DynamicObject billImageInfo, String userName){
        // The destroy request carries the given user name as operator and the context user's id
        // and name; a reply other than "1", or any exception, is stored through
        // recordDeleteErrorInfo.
        NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
        destroyInfo.setImageNo(billImageInfo.getString("imagenumber"));
        String remark = ResManager.loadKDString("业务单据已删除，同步删除影像信息！",
                "ImageServiceImpl_3", "bos-image-formplugin");
        destroyInfo.setMessage(remark);
        destroyInfo.setOpreatePerson(userName);
        destroyInfo.setUseraccount(RequestContext.get().getUserId());
        destroyInfo.setUsername(RequestContext.get().getUserName());
        try {
            String result = NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
            log.info("影像系统删除影像结果：" + result);
            if(!SUCCESS.equals(result)){
                recordDeleteErrorInfo(billImageInfo, result);
            }
        }catch (Exception e){
            log.error("影像系统删除影像异常：" + e);
            recordDeleteErrorInfo(billImageInfo, e.getMessage());
        }
    }

    /**
     * One retry of a destroy request with a helper the caller already obtained; true only when the
     * reply is exactly "1", and an exception counts as false.
     */
    private boolean deleteImageRetry(NoticeImageSysHelper noticeImageSysHelper, String userName, String imageNumber){
        NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
        destroyInfo.setImageNo(imageNumber);
        String remark = ResManager.loadKDString("删除影像重试",
                "ImageServiceImpl_26",  "bos-image-formplugin");
        destroyInfo.setMessage(remark);
        destroyInfo.setOpreatePerson(userName);
        destroyInfo.setUseraccount(RequestContext.get().getUserId());
        destroyInfo.setUsername(RequestContext.get().getUserName());
        try{
            String result = noticeImageSysHelper.destroyImage(destroyInfo);
            log.info("删除影像重试结果：" + result);
            if(!SUCCESS.equals(result)){
                return false;
            }
            return true;
        }catch (Exception e){
            log.info("删除影像重试异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * Stores the failure with operation DELETE and the map row id as imageId, which
     * deleteImageRetry(int) later compares with current rows; errors while recording are ignored
     * so they never interrupt the deletion path.
     */
    private void recordDeleteErrorInfo(DynamicObject billImageInfo, String errorMsg){
        try{
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setImageNo(billImageInfo.getString("imagenumber"));
            imageInfo.setBillData(errorMsg);
            imageInfo.setImageId(billImageInfo.getString("id"));
            imageInfo.setBillId(billImageInfo.getString("billid"));
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.DELETE);
        }catch (Exception ignored){
        }
    }

    /**
     * 描述：废弃影像
     * @param noticeImageInfo 影像信息
     * @return boolean
     */
    @Override
    public boolean discardImage(NoticeImageInfo noticeImageInfo) {

        // The result reflects only the image system's reply ("1" gives true); the local row is set
        // to DISCARD_STATE even when that call failed or returned something else.
        boolean discardResult = false;
        String imageNo = noticeImageInfo.getImageNo();
        String userId = noticeImageInfo.getUserId();
        String remark = ResManager.loadKDString("业务单据已废弃，同步废弃影像信息",
                "ImageServiceImpl_2", "bos-image-formplugin");
        NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
        destroyInfo.setImageNo(imageNo);
        destroyInfo.setMessage(remark);
        destroyInfo.setOpreatePerson(userId);
        destroyInfo.setUseraccount(RequestContext.get().getUserId());
        destroyInfo.setUsername(RequestContext.get().getUserName());
        destroyInfo.setOrgId(noticeImageInfo.getOrgId());
        try {
            String result = NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
            log.info("废弃影像结果：" + result);
            discardResult = SUCCESS.equals(result);
        } catch (Exception e) {
            log.error("影像系统删除影像失败:" + e.getMessage(),e);
        }
        // The row is found by bill id, not by the image number sent to the image system; a bill
        // without a row leaves the table untouched.
        QFilter billIdFilter = new QFilter("billid", "=", noticeImageInfo.getBillId());

        DynamicObject billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                "imagestate", new QFilter[] { billIdFilter });
        // 存在影像映射数据时，更新状态为作废
        if (billImageMap != null) {
            billImageMap.set("imagestate", DISCARD_STATE);
            SaveServiceHelper.update(billImageMap);
        }
        return discardResult;
    }

    /**
     * 描述：通知EAS影像状态
     * @param images 影像信息列表
     * @param isDelete 是否是删除
     */
    private void synEas(List<ImageInfo> images, boolean isDelete) {
        // Does nothing unless the issyneas system parameter is true.
        Object isSyneas = SSCImageUtils.getImageSysParams("issyneas");
        if (isSyneas != null && (boolean) isSyneas) {
            try {
                // Every failure inside, including errors from the iscb call on the calling thread,
                // is logged and swallowed, so callers never see a sync failure.
                try (TXHandle txHandle = TX.requiresNew("TX_TAG_5")) {
                    // More than one image is handed to the pool thread and sent one call per
                    // image, without the caller waiting, and isDelete is not consulted on this
                    // path; one image is sent on the calling thread, and an empty list reaches
                    // images.get(0), whose exception is caught and logged below.
                    if (images.size() > 1) {
                        // 批量时异步逐条同步
                        threadPool.execute(() -> {
                            for (ImageInfo image : images) {
                                JSONObject params = new JSONObject();
                                // Field names the update flow receives: fbillid, fimagestate and
                                // fimagenumber.
                                params.put("fbillid", image.getBillId());
                                params.put("fimagestate", image.getImageState());
                                params.put("fimagenumber", image.getImageNo());
                                invokeIscbUpdateService(Collections.singletonList(params));
                            }
                        });
                    } else {
                        if (isDelete) {
                            // A delete passes only the image number.
                            invokeIscbDeleteService(Collections.singletonList(images.get(0).getImageNo()));
                        } else {
                            JSONObject params = new JSONObject();
                            params.put("fbillid", images.get(0).getBillId());
                            params.put("fimagestate", images.get(0).getImageState());
                            params.put("fimagenumber", images.get(0).getImageNo());
                            invokeIscbUpdateService(Collections.singletonList(params));
                        }
                    }
                }
            } catch (Exception exception) {
                log.error("同步EAS出错：" + exception.getMessage(), exception);
            }
        }
    }

    /**
     * iscb调用更新影像编码服务流程
     *
     * @param paramList 参数列表
     */
    private void invokeIscbUpdateService(List paramList){
        // Uses the NEW_ update flow when isc_service_flow has a record numbered
        // "KDflow_ImageUpdate(IERP-EAS)", otherwise the OLD_ one; the flow's result is only
        // logged.
        QFilter filter = new QFilter("number", "=", NEW_FLOW_IMAGE_UPDATE);
        boolean isNewFlow = QueryServiceHelper.exists("isc_service_flow", new QFilter[] {filter});

        Object result = DispatchServiceHelper
                .invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{
                        isNewFlow ? NEW_FLOW_IMAGE_UPDATE : OLD_FLOW_IMAGE_UPDATE, paramList});
        log.info("更新影像编码服务流程，调用参数：" + paramList + "，调用结果：" + result);
    }

    /**
     *  iscb调用删除影像编码服务流程
     *
     * @param paramList 参数列表
     */
    private void invokeIscbDeleteService(List paramList){
        // Same selection for the delete flow, with its own pair of flow numbers.
        QFilter filter = new QFilter("number", "=", NEW_FLOW_IMAGE_DELETE);
        boolean isNewFlow = QueryServiceHelper.exists("isc_service_flow", new QFilter[] {filter});

        Object result = DispatchServiceHelper
                .invokeBizService("isc", "iscb", "IscFlowService", "start",
                        new Object[]{ isNewFlow ? NEW_FLOW_IMAGE_DELETE : OLD_FLOW_IMAGE_DELETE, paramList});
        log.info("删除影像编码服务流程，调用参数：" + paramList + "，调用结果：" + result);

    }

    /**
     * 将新增单据的影像编码信息保存到中间表
     * 若该条记录的imagenumber已存在则不处理
     * 若该条记录的billId存在则更新imagenumber等信息
     * @param map map
     */
    private void addnewMapInfo(HashMap map) {
        // Upserts a map row from a loosely typed map: an existing image number means nothing is
        // done, an existing billid updates number, state, creator and times, and otherwise a row
        // is inserted through ORM. A missing createtime or lastupdatetime falls back to the
        // current time, and lastupdateuser is stored as modifier.
        try {
            Date now = new Date();
            QFilter filter1 = new QFilter("imagenumber", "=", map.get("imagenumber"));
            QFilter filter2 = new QFilter("billid", "=", map.get("billid"));
            // 根据imagenumber判断影像映射维护表中是否存在该数据记录
            boolean existImagenumber = QueryServiceHelper.exists("task_billimagemap", new QFilter[]{filter1});
            // Checked first, so a row carrying the same number is never touched even when it
            // belongs to another bill.
            if (existImagenumber) {
                //imagenumber已存在，不需要保存数据
                return;
            }
            boolean existBillid = QueryServiceHelper.exists("task_billimagemap", new QFilter[]{filter2});
            if (existBillid) {
                //billid已存在，更新影像编码等信息
                DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                        "imagenumber,imagestate,creator,createtime,modifier,modifytime", new QFilter[]{filter2});
                image.set("imagenumber", map.get("imagenumber"));
                image.set("imagestate", map.get("imagestate"));
                image.set("creator", map.get("creator"));
                if (map.get("createtime") != null) {
                    image.set("createtime", map.get("createtime"));
                } else {
                    image.set("createtime", now);
                }
                image.set("modifier", map.get("lastupdateuser"));
                if (map.get("lastupdatetime") != null) {
                    image.set("modifytime", map.get("lastupdatetime"));
                } else {
                    image.set("modifytime", now);
                }
                SaveServiceHelper.save(new DynamicObject[]{image});
            } else {
                //billid、imagenumber不存在，保存数据
                ORM orm = ORM.create();
                // New rows go through ORM insert rather than SaveServiceHelper.
                DynamicObject obj = orm.newDynamicObject("task_billimagemap");
                obj.set("billid", map.get("billid"));
                obj.set("imagenumber", map.get("imagenumber"));
                obj.set("imagestate", map.get("imagestate"));
                obj.set("creator", map.get("creator"));
                if (map.get("createtime") != null) {
                    obj.set("createtime", map.get("createtime"));
                } else {
                    obj.set("createtime", now);
                }
                obj.set("modifier", map.get("lastupdateuser"));
                if (map.get("lastupdatetime") != null) {
                    obj.set("modifytime", map.get("lastupdatetime"));
                } else {
                    obj.set("modifytime", now);
                }
                orm.insert(obj);
            }
        } catch (Exception e) {
            // Every failure is rethrown as KDException naming the bill id and image number, which
            // invokeSynBillImageMap wraps once more.
            throw new KDException(String.format(ResManager.loadKDString("调用addnewMapInfo出错，单据ID：%1$s，影像编码：%2$s，出错原因：%3$s",
                            "ImageServiceImpl_16", "bos-image-formplugin"),
                    map.get("billid"), map.get("imagenumber"), e.getMessage()));
        }
    }

    /**
     * 描述：同步报账影像状态
     * @param map HashMap
     * @return boolean
     */
    @Override
    public boolean invokeSynBillImageMap(HashMap map) {

        // Dispatches on the map key "operation": "updateImageState", "addnewMapInfo" and any
        // unknown value return true, while "imageReady" returns false only when imageReady returns
        // FAIL; every exception is wrapped in a KDException.
        try {
            String inputXml = (String)map.get("inputXml");
            String operation = (String)map.get("operation");
            // The status XML of updateImageState is discarded, so per-image failures do not affect
            // the result.
            if("updateImageState".equals(operation)){
                updateImageState(inputXml);
                return true;
            }
            if("imageReady".equals(operation)){
                String imageNumber = imageReady(inputXml);
                if(!FAIL.equals(imageNumber)){
                    return true;
                }
                return false;
            }
            if("addnewMapInfo".equals(operation)){
                addnewMapInfo(map);
            }
            return true;
        }catch (Exception e){
            throw new KDException(
                    String.format(ResManager.loadKDString("下一代接口同步失败：%1$s", "ImageServiceImpl_5", "bos-image-formplugin"),
                            e.getMessage()));
        }
    }

    /**
     * 描述：生成影像编号
     * @param billInfo 单据信息
     * @return String
     */
    @Deprecated
    @Override
    public String generateImageNumber(DynamicObject billInfo) {
        // Always returns null.
        return null;
    }

    /**
     * 描述：执行影像策略
     * @param billInfo 单据信息
     * @param orgId 组织Id
     * @return String
     */
    @Override
    public String excuteImageStrategy(DynamicObject billInfo, Long orgId) {
        // 影像维护信息
        ImageInfo imageInfo = new ImageInfo();
        // Builds an ImageInfo from the bill's billid, billnumber, billtype and creator plus the
        // given org, marks needimagescan "1", and returns whatever CreateImageInfo returns, an
        // image number or null.
        imageInfo.setBillId(billInfo.getString("billid"));
        imageInfo.setBillNo(billInfo.getString("billnumber"));
        imageInfo.setBilltype(billInfo.getString("billtype"));
        imageInfo.setImageScan("1");
        imageInfo.setOrgId(orgId + "");
        // creator must be a loaded object with a primary key.
        imageInfo.setCreator(billInfo.getDynamicObject("creator").getPkValue().toString());

        return CreateImageInfo(imageInfo);
    }

    /**
     * 描述：同步电子报账影像MQ消息
     * @param massage 消息体
     * @param imagenumber 影像编码
     */
    public void SynEasImageMap(String massage, String imagenumber) {
        // The message is a map with the keys "massage" (spelled so) and "imagenumber", published
        // on the bos topic kd.bos.imageplatform.service.image; a publish error is logged and the
        // publisher is closed in finally.
        Map<String, Object> imageMap = new HashMap<>();
        //创建消息体
        imageMap.put("massage", massage);
        imageMap.put("imagenumber", imagenumber);

        //创建消息主题
        MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.image");
        try {
            //发给这个主题的消息
            pub.publish(imageMap);

        } catch (Exception e) {
            log.error("调用MQ失败",e);
            return;
        } finally {
            pub.close();
        }

    }

    /**
     * 说明：供异构场景使用。根据异构单据ID（或单据ID和单据标识）查找影像映射数据，存在则更新，不存在则新增，
     * 返回的对象中包含已存在的影像编码和影像状态
     *
     * @param imageInfo 影像维护对象
     * @return kd.bos.image.pojo.ImageInfo
     */
    public ImageInfo createHeterogeneImageInfo(ImageInfo imageInfo) {
        // Creates or updates the map row of a heterogeneous bill under a lock on its heterogeneous
        // id; lookup is by heterogeneid and then by billid plus billtype. An existing row keeps
        // its number and state unless they are blank, and the returned ImageInfo reports those
        // kept values; a save failure returns null.
        log.info("CreateHeterogeneImageInfo start ： " + imageInfo);

        String imageInfoImageNo = imageInfo.getImageNo();
        String imageInfoBillNo = imageInfo.getBillNo();
        String imageInfoBillId = imageInfo.getBillId();
        String imageInfoBillType = imageInfo.getBilltype();
        String imageInfoImageState = imageInfo.getImageState();
        String heterogeneid = imageInfo.getHeterogeneid();
        // The state is optional, but when given it must be one of LEGAL_STATUS.
        if (StringUtils.isNotBlank(imageInfoImageState) && !ArrayUtils.contains(LEGAL_STATUS, imageInfoImageState)) {
            throw new KDBizException(ResManager.loadKDString("入参的影像状态不合法。", "HeterogeneImageOpAction_1", "bos-image-formplugin"));
        }
        if (StringUtils.isBlank(heterogeneid)) {
            throw new KDBizException(ResManager.loadKDString("异构单据ID入参不能为空。", "HeterogeneImageOpAction_5", "bos-image-formplugin"));
        }
        String lockObject = ERP_SYNC_IMAGE_LOCK + heterogeneid;
        String reason = ResManager.loadKDString("异构影像集成操作影像映射表。", "HeterogeneImageOpAction_2", "bos-image-formplugin");
        // lock() waits without a time limit; the finally block releases it on every path,
        // including the early returns and thrown exceptions.
        DLock dLock = DLock.create(lockObject, reason);
        DLockInfo lockInfo = null;
        dLock.lock();
        try {
            lockInfo = DLock.getLockInfo(lockObject);

            // 需要更新影像信息的ImageInfo
            ImageInfo imageInfo2Update = new ImageInfo();

            String selectFields = "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,"
                    + "creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,heterogeneid,"
                    + "createbyxh,needimagescan";
            QFilter idFilter = new QFilter ("heterogeneid", "=", heterogeneid);
            DynamicObject[] billImageMaps = BusinessDataServiceHelper.load("task_billimagemap",
                    selectFields, new QFilter[] {idFilter});
            // 若异构单据ID未查询到数据，则重新根据单据标识和单据ID查询
            if ((billImageMaps == null || billImageMaps.length == 0) && StringUtils.isNoneBlank(imageInfoBillId) && StringUtils.isNoneBlank(imageInfoBillType)) {
                // The fallback runs only when both billid and billtype are given.
                idFilter = new QFilter("billid", "=", imageInfoBillId).and(new QFilter("billtype", "=", imageInfoBillType));
                billImageMaps = BusinessDataServiceHelper.load("task_billimagemap", selectFields, new QFilter[]{idFilter});
            }
            // 同样数据查询出大于1行，抛出异常信息
            if (ArrayUtils.getLength(billImageMaps) > 1) {
                // More than one row for the same key is refused.
                throw new KDBizException(ResManager.loadKDString("该异构单据ID已经绑定过多个单据。", "HeterogeneImageOpAction_3", "bos-image-formplugin"));
            }
            if (null != billImageMaps && billImageMaps.length == 1) {
                DynamicObject billImageMap = billImageMaps[0];
                String billid = billImageMap.getString("billid");
                // 查询出数据，但id列不一致，抛出异常
                if (StringUtils.isNoneBlank(billid) && StringUtils.isNoneBlank(imageInfoBillId) && !billid.equals(imageInfoBillId)) {
                    // A row already bound to another bill id is refused; a row without a bill id
                    // takes the given one.
                    throw new KDBizException(ResManager.loadKDString("该异构单据ID已经绑定过其他单据。", "HeterogeneImageOpAction_4", "bos-image-formplugin"));
                }
                if (StringUtils.isNotBlank(imageInfoBillId)) {
                    // Only non-blank inputs overwrite stored values, so a partial request never
                    // clears a field.
                    billImageMap.set("billid", imageInfoBillId);
                }
                if (StringUtils.isNotBlank(imageInfoBillNo)) {
                    billImageMap.set("billnumber", imageInfoBillNo);
                }
                if (StringUtils.isNotBlank(imageInfoBillType)) {
                    billImageMap.set("billtype", imageInfoBillType);
                }
                if (StringUtils.isNotBlank(heterogeneid)) {
                    billImageMap.set("heterogeneid", heterogeneid);
                }
                // 此调用是异构场景下使用的，设置createbyxh为false
                billImageMap.set("createbyxh", false);
                // The stored number wins: input "IMG2" against stored "IMG1" keeps "IMG1" and
                // returns it; only a blank stored number takes the input, and then the returned
                // ImageInfo carries no number.
                if (StringUtils.isBlank(billImageMap.getString("imagenumber")) && StringUtils.isNotBlank(imageInfoImageNo)) {
                    billImageMap.set("imagenumber", imageInfoImageNo);
                } else if (billImageMap.get("imagenumber") != null) {
                    imageInfo2Update.setImageNo(billImageMap.getString("imagenumber"));
                }
                // Same rule for the state: a stored state is kept and returned, a blank one takes
                // the input.
                if (StringUtils.isBlank(billImageMap.getString("imagestate")) && StringUtils.isNotBlank(imageInfoImageState)) {
                    billImageMap.set("imagestate", imageInfoImageState);
                } else if (billImageMap.getString("imagestate") != null) {
                    imageInfo2Update.setImageState(billImageMap.getString("imagestate"));
                }
                // Saved in a new transaction; a failure rolls back and returns null, and the lock
                // is still released in finally.
                try (TXHandle txHandle = TX.requiresNew("createImageInfo")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{billImageMap});
                    } catch (Exception exc) {
                        log.error("保存影像映射数据异常：" + exc);
                        txHandle.markRollback();
                        return null;
                    }
                }
            } else {
                // With no row, a new one is built from the input; the returned ImageInfo stays
                // empty because nothing existed before.
                DynamicObject billImageMap = ImageInfo.covertImageInfo(imageInfo, imageInfo.getImageNo());
                // 此调用是异构场景下使用的，设置createbyxh为false
                billImageMap.set("createbyxh", false);
                try (TXHandle txHandle = TX.requiresNew("createImageInfo")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{billImageMap});
                    } catch (Exception exc) {
                        log.error("保存影像映射数据异常：" + exc);
                        txHandle.markRollback();
                        return null;
                    }
                }
            }
            return imageInfo2Update;
        } finally {
            dLock.unlock();
        }
    }
    /**
     * 方法描述：单据影像信息创建，获取影像编码
     *
     * @param imageInfo 影像维护对象
     * @return java.lang.String
     */
    @Override
    public String CreateImageInfo(ImageInfo imageInfo) {
        // Returns the image number of a bill, creating or refreshing its map row: a row with the
        // same bill number is refreshed and its number reused, a changed bill number deletes the
        // old image and leads to a new one, and a new number is made only when the matched
        // strategy has isGen true, otherwise null. After saving it pushes the info to the image
        // system, may publish an MQ message, and calls synEas.
        log.info("CreateImageInfo开始 ： " + imageInfo);
        String sourceSys = imageInfo.getSourceSys();
        String billNo = imageInfo.getBillNo();
        String billMetaNumber = imageInfo.getBilltype();
        DynamicObject billImageMap = null;
        String heterogeneid = imageInfo.getHeterogeneid();
        // 影像插件传的可能为空，处理单据没有传影像参数
        String billData = imageInfo.getBillData();
        // An empty billData is replaced by the text of a two-entry map such as "{uploadFlag=1,
        // electricAutoCommit=0}", which the refresh branch stores as billfieldmap.
        if (StringUtil.isEmpty(billData)) {
            Map<String, Integer> info = new HashMap<>(2);
            info.put("uploadFlag", imageInfo.getUploadFlag());
            info.put("electricAutoCommit", imageInfo.getElectricAutoCommit());
            imageInfo.setBillData(info.toString());
        }
        // 影像映射维护查询字段参数
        String selectFields = "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,"
                + "creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,"
                + "needimagescan,heterogeneid,createbyxh";

        // 异构单据id存在时判断是否重复
        if (!StringUtil.isEmpty(heterogeneid)){
            // An existing row with the given heterogeneous id must belong to this bill: for a
            // source other than KDCC the stored sourcesys and billnumber must match, for KDCC or
            // no source the stored billid must match; otherwise KDBizException.
            QFilter heteroGeneFilter = new QFilter("heterogeneid", "=", heterogeneid);
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    selectFields, new QFilter[] {heteroGeneFilter});
            if (billImageMap != null){
                boolean repeated = false;
                if (sourceSys != null && !"KDCC".equals(sourceSys)){
                    String dbSourceSys = billImageMap.getString("sourcesys");
                    String dbBillNo = billImageMap.getString("billnumber");
                    repeated = !dbSourceSys.equals(sourceSys) || !dbBillNo.equals(billNo);
                }else{
                    String billId = billImageMap.getString("billid");
                    repeated = !billId.equals(imageInfo.getBillId());
                }
                if (repeated){
                    throw new KDBizException(ResManager.loadKDString("异构单据id已存在，请检查单据",
                            "ImageServiceImpl_29", "bos-image-formplugin"));
                }
            }
        }

        // 查询影像映射维护，判断当前业务是否生成过影像编码，若生成过则直接返回影像编码
        // KDCC来源或为空
        if (sourceSys != null && !"KDCC".equals(sourceSys)) {
            // The bill's own row is found by sourcesys plus billnumber for non-KDCC sources and by
            // billid otherwise; this replaces any row read in the check above.
            QFilter sourceSysFilter = new QFilter("sourcesys", "=", sourceSys);
            QFilter billNoFilter = new QFilter("billnumber", "=", billNo);
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    selectFields, new QFilter[] {sourceSysFilter, billNoFilter});
        } else {
            String billId = imageInfo.getBillId();
            QFilter idFilter = new QFilter ("billid", "=", billId);
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    selectFields, new QFilter[] {idFilter});
        }
        //存在
        String resultImageNo = null;
        if (billImageMap != null) {
            String billNumber = billImageMap.getString("billnumber");
            String imageNo = billImageMap.getString("imagenumber");
            String imageState = billImageMap.getString("imagestate");
            // 单据编码改变，创建新的影像编码信息
            if (!billNumber.equals(billNo)) {
                // A changed bill number invalidates the old image: deleteImage removes it
                // everywhere, and resultImageNo stays null so a fresh number is generated below.
                log.info("单据编码发生变化，imageInfo.billNumber ：" + billNo +
                        "影像映射维护表billNumber：" + billNumber +"，旧影像编码:" + imageNo);
                deleteImage(imageNo, RequestContext.get().getUserName(), "createImage");
                // The creator is told to reprint and rescan only when the old image had left state
                // "0".
                if (!"0".equals(imageState)){
                    informCreator(billNo, imageInfo.getCreator());
                }
            } else {
                // 单据编码未改变，获取影像编码
                resultImageNo = billImageMap.getString("imagenumber");
                log.info("单据编码未发生变化，imageNumber ：" + resultImageNo);
            }
        }
        // 判断是否需要生成影像编码
        boolean needCreate = false;
        // 匹配影像编码生成策略
        Map<String, Object> imageStrategy = getImageStrategy(
                imageInfo.getBilltype(), Long.valueOf(imageInfo.getOrgId()));
        // No matching strategy leaves needCreate false; the org id must be numeric for
        // Long.valueOf.
        if (imageStrategy != null) {
            // 影像编码生成策略，true才生成影像
            needCreate = (boolean) imageStrategy.get("isGen");
        }
        log.info("匹配到的影像编码生成策略是否需要生成影像编码：" + needCreate);
        if (resultImageNo == null) {
            // 不存在影像编码
            if (!needCreate) {
                // With no reusable number and no strategy asking for one, nothing is saved and
                // null is returned.
                return null;
            }
            // A null or empty prefix becomes "", so the number then starts with the random part or
            // the bill number.
            String prefix = (String) imageStrategy.get("prefix");
            boolean isRandom = (boolean) imageStrategy.get("isRandom");
            if (StringUtil.isEmpty(prefix)) {
                prefix = "";
            }
            // e.g. prefix "IMG", random part "KQ-" and bill number "AP 001" give "IMGKQ-AP001";
            // every space is removed from the result.
            resultImageNo = (prefix + produceRandomCode(isRandom) + billNo).replace(" ", "");
            log.info("新创建的影像编码：" + resultImageNo);
            billImageMap = ImageInfo.covertImageInfo(imageInfo, resultImageNo);
            billImageMap.set("createbyxh", true);
            // The workflow is started before the row is saved; a failure there only leaves an
            // error record and does not stop creation.
            startWorkFlow(resultImageNo, imageInfo.getOrgId(),
                    RequestContext.get().getUserName(),
                    imageInfo.getCreator(), imageInfo.getBillNo(), billMetaNumber);
            // New numbers start in state "0" on the ImageInfo that pushImageInfo and synEas
            // receive.
            imageInfo.setImageState("0");
            imageInfo.setImageNo(resultImageNo);
        } else {
            log.info("存在影像编码，单号未发生改变：" + billNo);
            // Reusing a number refreshes the row's descriptive fields from the input but keeps its
            // number and state, which are copied back to imageInfo.
            imageInfo.setImageNo(resultImageNo);
            imageInfo.setImageState(billImageMap.getString("imagestate"));
            billImageMap.set("modifier", RequestContext.get().getUserId());
            billImageMap.set("modifytime", new Date());
            billImageMap.set("billfieldmap", imageInfo.getBillData());
            billImageMap.set("needimagescan", imageInfo.getImageScan());
            billImageMap.set("sourcesys", imageInfo.getSourceSys() == null ? "KDCC" : imageInfo.getSourceSys());
            billImageMap.set("creatoraccount", imageInfo.getCreatorAccount());
            billImageMap.set("creatorname", imageInfo.getCreatorName());
            billImageMap.set("creator", imageInfo.getCreator());
            billImageMap.set("orgname", imageInfo.getOrgName());
            billImageMap.set("creatororgid", imageInfo.getOrgId());
            billImageMap.set("billid", imageInfo.getBillId());
            billImageMap.set("billtype", imageInfo.getBilltype());
            billImageMap.set("createbyxh", true);
        }
        Object[] objs = null;
        // A save failure rolls back and returns null, so no outside party hears about the row.
        try (TXHandle txHandle = TX.requiresNew("createImageInfo")) {
            try {
                objs = SaveServiceHelper.save(new DynamicObject[]{billImageMap});
            } catch (Exception e) {
                log.error("保存影像映射数据异常：" + e);
                txHandle.markRollback();
                return null;
            }
        }
        // 获取影像系统信息
        ImageSysInfo imageSysInfo = null;
        // A failure here is recorded with operation CREATE; the saved row is kept and the number
        // is still returned.
        try {
            imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            NoticeImageSysFactory.getInstance().pushImageInfo(imageInfo);
        } catch (Exception e) {
            log.error("pushImageInfo异常:" + e);
            //记录异常信息
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.CREATE);
        }
        // 不为空说明修改或者插入了数据
        if (objs != null && objs.length > 0) {
            // Runs only when the save returned objects; with an enabled system whose external ERP
            // number equals "EAS" ignoring case, the row is also published through SynEasImageMap,
            // and a JSON conversion error leaves that message null.
            if(imageSysInfo !=null){
                if("EAS".equalsIgnoreCase(imageSysInfo.getExternalerpNumber())){
                    Map<String, Object> map = buildMap(billImageMap);
                    String jsonMessage = null;
                    try{
                        jsonMessage = JSONUtils.toString(map);
                     }catch (IOException e){
                        log.error("build");
                    }
                    //程序发送MQ影像消息

                    SynEasImageMap(jsonMessage,resultImageNo);
                }
            }
            // 同步EAS
            synEas(Collections.singletonList(imageInfo), false);
        }
        return resultImageNo;
    }

    /**
     * Returns strategies keyed by org id; callers read each value through the keys isGen, prefix
     * and isRandom.
     */
    private Map<Long, Map<String, Object>> getImageStrategyMap(String billType, List<Long> orgIdList) {
        return SSCImageUtils.matchImageStrategy(billType, orgIdList);
    }

    /**
     * A one-org lookup that returns null when that org has no matching strategy.
     */
    private Map<String, Object> getImageStrategy(String billType, Long orgId) {
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(orgId);

        Map<Long, Map<String, Object>> imageStrategyMap = getImageStrategyMap(billType, orgIdList);
        return imageStrategyMap.get(orgId);
    }

    /**
     * 说明：批量生成影像编码
     *
     * @param imageInfoList 单据影像信息
     * @return java.util.Map<java.lang.String, kd.bos.image.pojo.ImageInfo>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfoList) {
        // Returns a map from bill id to ImageInfo, with the image number filled, for bills that
        // already had a number or got one from their org's strategy. Entries with a repeated or
        // already stored heterogeneous id are removed from the caller's list, and a save failure
        // returns an empty map.
        HashMap<String, ImageInfo> result = new HashMap<>(16);

        // 传入参数为空或长度为0，直接返回
        if (imageInfoList == null || imageInfoList.size() == 0){
            return result;
        }

        Map<String, String> heteroGeneBillIdMap = new HashMap<>(imageInfoList.size());

        //==== 剔除本次提交中异构单据id重复的单据
        Iterator<ImageInfo> iterator = imageInfoList.iterator();
        // Within one call the first entry with a given heterogeneous id is kept and later ones are
        // removed from imageInfoList itself, e.g. ids [H1, H2, H1] leave [H1, H2].
        while (iterator.hasNext()){
            ImageInfo next = iterator.next();
            String heteroGeneId = next.getHeterogeneid();
            if (!StringUtil.isEmpty(heteroGeneId)){
                if (heteroGeneBillIdMap.containsKey(heteroGeneId)){
                    log.error("本次提交的单据"+ next.getBillNo() + "的异构单据id与一同提交的单异构单据id重复");
                    iterator.remove();
                } else {
                    heteroGeneBillIdMap.put(heteroGeneId, next.getBillId());
                }
            }
        }

        //==== 请求体异构对象在影像映射状态表中存在的处理
        Set<String> heteroGeneIdSet = heteroGeneBillIdMap.keySet();
        // Entries whose heterogeneous id is already in the table are dropped, not updated.
        if (heteroGeneIdSet.size()>0){
            String selectFields = "id,modifier,modifytime,billid,billfieldmap,imagenumber,billnumber,imagestate,"
                    + "sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,"
                    + "createtime,needimagescan,heterogeneid";

            DynamicObject[] billImageMaps = BusinessDataServiceHelper.load("task_billimagemap", selectFields,
                    new QFilter[] {new QFilter("heterogeneid", "in", heteroGeneIdSet)});

            if (billImageMaps != null && billImageMaps.length > 0) {
                Set<String> heterogeneIdList = Arrays.stream(billImageMaps)
                        .map(dynamicObject -> dynamicObject.getString("heterogeneid")).collect(Collectors.toSet());
                Iterator<ImageInfo> dbIterator = imageInfoList.iterator();
                while (dbIterator.hasNext()){
                    ImageInfo next = dbIterator.next();
                    if (heterogeneIdList.contains(next.getHeterogeneid())){
                        log.info("本次提交的单据" + next.getBillNo() + "的异构单据id在影像映射维护表中已经存在");
                        dbIterator.remove();
                    }
                }
            }
        }
        // Nothing left after filtering returns the empty result.
        if (imageInfoList.isEmpty()) {
            return result;
        }

        //==== 根据单据ID查询已有的影像映射数据
        List<String> billIdList = imageInfoList.stream().map(ImageInfo::getBillId).collect(Collectors.toList());
        // Bill ids and bill numbers must be unique among the remaining entries, because the toMap
        // calls below throw on a duplicate key.
        QFilter billIdListFilter = new QFilter("billid", "in", billIdList);
        DynamicObject[] billImageMaps = BusinessDataServiceHelper.load("task_billimagemap",
                "id,modifier,modifytime,billid,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,"
                        + "creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,"
                        + "needimagescan,createbyxh",
                new QFilter[]{billIdListFilter});

        // 单据ID与影像信息的映射
        Map<String, ImageInfo> imageMap = imageInfoList.stream()
                .collect(Collectors.toMap(ImageInfo::getBillId, Function.identity()));
        // 单据编号与创建者的映射
        Map<String, String> billNoCreator = imageInfoList.stream()
                .collect(Collectors.toMap(ImageInfo::getBillNo, ImageInfo::getCreator));

        // A null value marks a bill whose number changed and which must get a new image; a row
        // value marks a bill to refresh.
        Map<String,DynamicObject> billIdImageNumberMap = new HashMap<>(imageMap.size());
        Map<String, String> delImageNumberMap = new HashMap<>();
        Map<String, String> delImageStateMap = new HashMap<>();
        if(billImageMaps != null && billImageMaps.length>0 ){
            for(DynamicObject dynamicObject : billImageMaps){
                String billId = dynamicObject.getString("billid");
                String billNumber = dynamicObject.getString("billnumber");
                String billNo = imageMap.get(billId).getBillNo();
                String imageNumber = dynamicObject.getString("imagenumber");
                String imageState = dynamicObject.getString("imagestate");
                // e.g. stored billnumber "AP001" against input "AP002": the old image number is
                // queued for deletion under "AP002" and the bill is then treated as new.
                if(!billNumber.equals(billNo)){
                    billIdImageNumberMap.put(billId, null);
                    delImageNumberMap.put(billNo, imageNumber);
                    delImageStateMap.put(imageNumber, imageState);
                }else{
                    billIdImageNumberMap.put(billId, dynamicObject);
                }
            }
        }


        // Each stale image is removed through deleteImage, and its creator is told only when that
        // image had left state "0".
        if(!delImageNumberMap.isEmpty()){
            for(Map.Entry<String, String> entry : delImageNumberMap.entrySet()){
                String imageNumber = entry.getValue();
                String billNo = entry.getKey();
                deleteImage(imageNumber, RequestContext.get().getUserName(), "batchCreateImage");
                String imageState = delImageStateMap.get(imageNumber);
                if(!"0".equals(imageState)){
                    informCreator(billNo, billNoCreator.get(billNo));
                }
            }
        }

        List<DynamicObject> imageInfoInsertList = new ArrayList<>(16);
        List<DynamicObject> imageInfoModifyList = new ArrayList<>(billIdImageNumberMap.size());

        //匹配生成策略影像状态修改
        String billType = imageInfoList.get(0).getBilltype();

        // Strategies are matched once for all orgs, using the first entry's bill type for the
        // whole batch.
        List<Long> orgIds = imageInfoList.stream().map(x-> Long.valueOf(x.getOrgId())).collect(Collectors.toList());
        Map<Long, Map<String, Object>> orgImageStrategyMap = getImageStrategyMap(billType, orgIds);

        // 根据单据ID判断需要更新或者插入
        for(ImageInfo imageInfo : imageInfoList){
            String billId = imageInfo.getBillId();
            DynamicObject billImage = billIdImageNumberMap.get(billId);
            // Existing rows are refreshed from the input and keep their number and state, which
            // are copied back to the ImageInfo.
            if(billImage != null){
                imageInfoModifyList.add(billImage);
                //已存在影像编码，更新影像映射数据
                billImage.set("modifier", RequestContext.get().getUserId());
                billImage.set("modifytime", new Date());
                billImage.set("billfieldmap", imageInfo.getBillData());
                billImage.set("needimagescan", imageInfo.getImageScan());
                billImage.set("sourcesys", imageInfo.getSourceSys() == null ? "KDCC" : imageInfo.getSourceSys());
                billImage.set("orgname", imageInfo.getOrgName());
                billImage.set("creatoraccount", imageInfo.getCreatorAccount());
                billImage.set("creatorname", imageInfo.getCreatorName());
                billImage.set("creatororgid", imageInfo.getOrgId());
                billImage.set("billid", imageInfo.getBillId());
                billImage.set("billtype", imageInfo.getBilltype());
                billImage.set("createbyxh", true);
                imageInfo.setImageState(billImage.getString("imagestate"));
                imageInfo.setImageNo(billImage.getString("imagenumber"));
            } else {
                Map<String, Object> orgImageStrategy = orgImageStrategyMap.get(Long.valueOf(imageInfo.getOrgId()));
                // A new bill gets a number only when its org's strategy has isGen true; otherwise
                // it is removed from the returned map and gets no row.
                if (orgImageStrategy != null && (boolean)orgImageStrategy.get("isGen")) {
                    String prefix = (String)orgImageStrategy.get("prefix");
                    boolean isRandom = (boolean)orgImageStrategy.get("isRandom");
                    // Same number format as CreateImageInfo: prefix, optional random part, bill
                    // number, spaces removed.
                    String imageNumber = (prefix + produceRandomCode(isRandom) + imageInfo.getBillNo()).replace(" ", "");
                    billImage = ImageInfo.covertImageInfo(imageInfo, imageNumber);
                    billImage.set("createbyxh", true);
                    imageInfoInsertList.add(billImage);
                    imageInfo.setImageNo(imageNumber);
                } else {
                    imageMap.remove(billId);
                }
            }
        }

        // Inserts and updates share one new transaction; any failure rolls both back and returns
        // the still-empty result.
        try(TXHandle handle = TX.requiresNew("batchCreateImageInfo")){
            try {
                SaveServiceHelper.save(imageInfoInsertList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(imageInfoModifyList.toArray(new DynamicObject[0]));
            }catch (Exception e){
                log.error("批量创建影像编码-保存或更新影像映射数据时异常："+e);
                handle.markRollback();
                return result;
            }
        }

        // 获取影像系统信息
        ImageSysInfo imageSysInfo = null;
        // An error reading the enabled image system is swallowed; then no MQ push, no workflow and
        // no SynEasImageMap message happen, but synEas still runs.
        try {
            imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        } catch (Exception e) {
        }
        if (imageSysInfo != null) {
            // The whole result map is published as one message; workflows are started only for
            // inserted rows.
            pushImageInfoAsyn(imageMap);
            //只有新增的影像单据需要执行工作流
            asynStartWorkFlow(imageSysInfo.getNumber(), imageInfoInsertList);
        }

        List<ImageInfo> needSyncEasImageInfoList = new ArrayList<>(imageMap.size());
        // From here imageInfoInsertList holds both inserted and refreshed rows, so the synEas list
        // and the "EAS" MQ loop cover both.
        imageInfoInsertList.addAll(imageInfoModifyList);
        if(imageInfoInsertList.size()>0){
            for(DynamicObject dynamicObject:imageInfoInsertList){
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setImageNo(dynamicObject.getString("imagenumber"));
                imageInfo.setBillId(dynamicObject.getString("billid"));
                String imagestate = dynamicObject.getString("imagestate");
                // An empty state is sent as "0".
                if(StringUtils.isEmpty(imagestate)) {
                    imagestate = "0";
                }
                imageInfo.setImageState(imagestate);
                needSyncEasImageInfoList.add(imageInfo);
            }
        }

        if(imageSysInfo != null){
            if("EAS".equalsIgnoreCase(imageSysInfo.getExternalerpNumber())){
                for(DynamicObject dynamicObject:imageInfoInsertList){
                    Map<String, Object> map = buildMap(dynamicObject);
                    String imageNumber = dynamicObject.getString("imagenumber");
                    String jsonMessage = null;
                    try{
                        jsonMessage = JSONUtils.toString(map);
                    }catch (IOException e){
                    }
                    //程序发送MQ影像消息
                    SynEasImageMap(jsonMessage,imageNumber);
                }
            }
        }
        synEas(needSyncEasImageInfoList, false);
        return imageMap;

    }

    /**
     * 批量废弃影像
     * 1.更新影像状态为废弃
     * 2.异步通知影像系统删除影像
     *
     * @param billIdList 单据id集合
     */
    @Override
    public void discardImageBatch(List<String> billIdList) {
        // Marks every map row of the given bills with DISCARD_STATE on the calling thread; the
        // pool thread then asks the image system to destroy each image after this method returns,
        // and destroy failures are only logged.
        QFilter filter = new QFilter("billid", "in", billIdList);
        DynamicObject[] billImageMap = BusinessDataServiceHelper.load("task_billimagemap",
                "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan",
                new QFilter[] { filter });
        for (DynamicObject billImage : billImageMap) {
            billImage.set("imagestate", DISCARD_STATE);
        }
        SaveServiceHelper.update(billImageMap);
        threadPool.execute(() -> {
            for (DynamicObject billImage : billImageMap) {
                String imageNo = billImage.getString("imagenumber");
                String remark = ResManager.loadKDString("业务单据已废弃，同步废弃影像信息",
                        "ImageServiceImpl_2", "bos-image-formplugin");
                NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
                destroyInfo.setImageNo(imageNo);
                destroyInfo.setMessage(remark);
                // Operator and account are both set to the current user id read inside the worker
                // thread.
                destroyInfo.setOpreatePerson(String.valueOf(RequestContext.get().getCurrUserId()));
                destroyInfo.setUseraccount(String.valueOf(RequestContext.get().getCurrUserId()));
                destroyInfo.setUsername(RequestContext.get().getUserName());
                destroyInfo.setOrgId(billImage.getString("creatororgid"));
                try {
                    NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
                } catch (Exception e) {
                    log.error("影像系统删除影像失败：" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 异步推工作流
     *
     * @param number          影像系统编码
     * @param imageInfoAsList 影像信息表集合
     */
    private void asynStartWorkFlow(String number, List<DynamicObject> imageInfoAsList) {
        // 仅GXHC影像系统需要推工作流
        if (ImageSysEnum.GXHC.getValue().equals(number) && imageInfoAsList.size() > 0) {
            // Runs only for the GXHC image system with at least one row; startWorkFlow is called
            // once per row on the pool thread and records its own failures.
            threadPool.execute(() -> {
                for (DynamicObject imageInfo : imageInfoAsList) {
                    //推工作流
                    startWorkFlow(imageInfo.getString("imagenumber"),
                            imageInfo.getString("creatororgid"),
                            RequestContext.get().getUserName(),
                            imageInfo.getString("creator"),
                            imageInfo.getString("billnumber"),
                            imageInfo.getString("billtype"));
                }
            });
        }
    }

    /**
     * 描述：通知创建者单据编码发生变化
     * @param billno 单据编码
     * @param creator 创建者
     */
    private void informCreator(String billno, String creator) {
        // Sends one message-center notice to the creator, using the same text as title and content
        // in zh_CN, zh_TW and en.
        MessageInfo messageInfo = new MessageInfo();
        String contentValue = String.format(ResManager.loadKDString("%1$s单据信息发生变更，请重新打印封面、扫描上传影像",
                "ImageServiceImpl_7", "bos-image-formplugin"), billno);
        ILocaleString content = new LocaleString();
        content.setLocaleValue_zh_CN(contentValue);
        content.setLocaleValue_zh_TW(contentValue);
        content.setLocaleValue_en(contentValue);
        ILocaleString title = new LocaleString();
        title.setLocaleValue_zh_CN(contentValue);
        title.setLocaleValue_zh_TW(contentValue);
        title.setLocaleValue_en(contentValue);
        ArrayList<Long> receivers = new ArrayList<>();
        // creator must be a numeric user id, since Long.valueOf throws otherwise.
        receivers.add(Long.valueOf(creator));
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue_zh_CN(ResManager.loadKDString("通知", "ImageServiceImpl_17", "bos-image-formplugin"));
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(receivers);
        messageInfo.setSendTime(new Date());
        messageInfo.setType("message");
        messageInfo.setMessageTag(tag);
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        Long.valueOf(MessageCenterServiceHelper.sendMessage(messageInfo));
    }
    /**
     * 描述：生成影像码随机前缀
     * @param isRandom boolean
     * @return String
     */
    private String produceRandomCode(boolean isRandom) {
        // Returns "" when isRandom is false, otherwise two uppercase letters and a hyphen:
        // nextInt(26) yields 0 to 25, so 65 + 10 is 75, the letter K, and a result looks like
        // "KQ-".
        if (!isRandom)
            return "";
        StringBuilder code = new StringBuilder();
        code = code.append((char)(65 + (new SecureRandom()).nextInt(26)));
        code = code.append((char)(65 + (new SecureRandom()).nextInt(26)));
        return code.append('-').toString();
    }

    /**
     * 描述：根据影像编码、单据ID或单据编号查询影像信息
     * @param imageInfo 影像维护表
     * @return ImageInfo
     */
    @Override
    public ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        // Looks up one map row by the first non-empty of image number, bill id and bill number, in
        // that order; a probe with all three empty, or no matching row, returns null.
        ImageInfo resultImageInfo = new ImageInfo();
        DynamicObject imageResult = null;
        if(StringUtils.isNotEmpty(imageInfo.getImageNo())){
            QFilter filter = new QFilter("imagenumber", "=", imageInfo.getImageNo());
            QFilter[] qFilters = new QFilter[]{filter};
            imageResult =BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,"
                            + "creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if(imageResult == null){
                return null;
            }
        }else if(StringUtils.isNotEmpty(imageInfo.getBillId())){
            QFilter filter = new QFilter("billid", "=", imageInfo.getBillId());
            QFilter[] qFilters = new QFilter[]{filter};
            imageResult =BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,"
                            + "creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if(imageResult == null){
                return null;
            }
        }else if(StringUtils.isNotEmpty(imageInfo.getBillNo())){
            QFilter filter = new QFilter("billnumber", "=", imageInfo.getBillNo());
            QFilter[] qFilters = new QFilter[]{filter};
            imageResult =BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,"
                            + "creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if(imageResult == null){
                return null;
            }
        }else{
            return null;
        }
        resultImageInfo.setBillId(imageResult.getString("billid"));
        resultImageInfo.setBillNo(imageResult.getString("billnumber"));
        resultImageInfo.setBilltype(imageResult.getString("billtype"));
        resultImageInfo.setCreator(imageResult.getString("creator"));
        resultImageInfo.setImageNo(imageResult.getString("imagenumber"));
        resultImageInfo.setOrgId(imageResult.getString("creatororgid"));
        resultImageInfo.setProcessingId(imageResult.getString("wfprocessingid"));
        resultImageInfo.setImageState(imageResult.getString("imagestate"));
        resultImageInfo.setScanclientip(imageResult.getString("scanclientip"));
        resultImageInfo.setScanuserId(imageResult.getString("scanuserid"));
        resultImageInfo.setCreatetime(imageResult.getDate("createtime"));
        resultImageInfo.setImageScan(imageResult.getString("needimagescan"));
        return resultImageInfo;
    }

    /**
     * Calls createImageInfoBatch on the calling thread and discards its result.
     */
    @Override
    public void CreateImageInfoBatchAsyn(List<ImageInfo> imageInfoList) {
        createImageInfoBatch(imageInfoList);
    }

    /**
     * 发送批量生成影像的MQ消息
     * @param billImageInfoMap Map<String, ImageInfo>
     */
    private void pushImageInfoAsyn(Map<String, ImageInfo> billImageInfoMap){
        // Publishes the whole map as one message on kd.bos.imageplatform.service.createImageAsyn;
        // a failure is logged together with the data, and the publisher is closed in finally.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.createImageAsyn");

        try {
            //发给这个主题的消息
            pub.publish(billImageInfoMap);
        } catch (Exception e) {
            log.error("调用MQ失败:".concat(e.getMessage()).concat(",失败数据：").concat(billImageInfoMap.toString()), e);
            return;
        } finally {
            pub.close();
        }
    }

    /**
     * 描述：构建map
     * @param obj obj
     * @return Map
     */
    private Map<String, Object> buildMap(DynamicObject obj) {
        // Flat message for SynEasImageMap: a fixed "SynEasImageMap" entry plus the row's bill,
        // image, creator and modifier values as stored.
        Map<String, Object> map = new HashMap<>();
        map.put("SynEasImageMap","SynEasImageMap");
        map.put("billid",obj.getString("billid"));
        map.put("billnumber",obj.get("billnumber"));
        map.put("billtype",obj.get("billtype"));
        map.put("imagenumber",obj.get("imagenumber"));
        map.put("imagestate",obj.get("imagestate"));
        map.put("creator",obj.get("creator"));
        map.put("createtime",obj.get("createtime"));
        map.put("modifier",obj.get("modifier"));
        map.put("modifytime",obj.get("modifytime"));
        map.put("creatororgid",obj.get("creatororgid"));
        return map;
    }

    /**
     * 描述：删除相关数据
     * @param table table
     * @param filter QFilter
     */
    private void deleteData(String table, QFilter filter) {
        // Removes rows directly with BusinessDataWriter.delete; deleteTableData uses it for each
        // table.
        QFilter[] qFilters = new QFilter[]{filter};
        BusinessDataWriter.delete(table, qFilters);
    }

    /**
     * 可以定时调用，删除过去执行失败的数据
     */
    @Override
    public void deleteImageRetry(int day) {
        // Retries image system deletes recorded by recordDeleteErrorInfo; returns at once when no
        // image system helper can be obtained.
        NoticeImageSysHelper instance = null;
        try{
            instance = NoticeImageSysFactory.getInstance();
        }catch (Exception e){
            return;
        }
        // The window is day × 86,400,000 ms back from now, e.g. day 3 covers rows created in the
        // last 259,200,000 ms; only rows with operation "1", retrycount below 1 and retryresult
        // "0" are picked.
        QFilter compensateTimeFilter = new QFilter("createtime", ">=", new Date(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * day)));
        QFilter operationFilter = new QFilter("operation", "=", "1");
        QFilter retryCountFilter = new QFilter("retrycount", "<", 1);
        QFilter failedFilter = new QFilter("retryresult", "=", "0");

        DynamicObject[] imageErrorInfos = BusinessDataServiceHelper.load("bas_imageerrorinfo",
                "id,imagenumber,creator,imageid,retrycount,retryresult", new QFilter[]{compensateTimeFilter,operationFilter,
                        retryCountFilter, failedFilter});
        if(imageErrorInfos != null && imageErrorInfos.length>0){
            // Collectors.toMap throws if two selected error rows carry the same image number.
            Map<String, DynamicObject> errorInfoMap = Arrays.stream(imageErrorInfos)
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("imagenumber"), Function.identity()));
            Set<String> imageNumberSet = errorInfoMap.keySet();
            Map<String, Boolean> delResultMap = new HashMap<>(16);
            // 取当前所有的影像编码信息进行对比，存在且fid与异常表的字段一致，则忽略删除，不存在则尝试删除对应影像编码信息
            QFilter imageNumberFilter= new QFilter("imagenumber", "in", imageNumberSet);
            // A current map row whose id equals the recorded imageid means the number still
            // belongs to that same row, so it is not deleted and the retry is recorded as not
            // successful.
            DynamicObjectCollection billImageMapCollection = QueryServiceHelper.query("task_billimagemap",
                    "id,imagenumber", new QFilter[]{imageNumberFilter});
            if(billImageMapCollection != null && billImageMapCollection.size() > 0){
                for(DynamicObject billImageMap : billImageMapCollection){
                    String imageNumber = billImageMap.getString("imagenumber");
                    String imageId = billImageMap.getString("id");
                    if(imageId.equals(errorInfoMap.get(imageNumber).getString("imageid"))){
                        delResultMap.put(imageNumber, false);
                        errorInfoMap.remove(imageNumber);
                        log.info(imageNumber + "存在且fid一样，不进行删除");
                    }
                }
            }
            // The remaining numbers are retried with the name of the error row's creator as
            // operator.
            for(Map.Entry<String, DynamicObject> entry : errorInfoMap.entrySet()){
                DynamicObject errorInfo = entry.getValue();
                String imageNumber = errorInfo.getString("imagenumber");
                String userName = errorInfo.getDynamicObject("creator").getString("name");
                boolean result = deleteImageRetry(instance, userName, imageNumber);
                delResultMap.put(imageNumber, result);
            }
            // 任务结束后，更新状态
            for(DynamicObject errorInfo : imageErrorInfos){
                // Every selected error row is marked as retried once, with retryresult 1 or 0, so
                // it is not selected again.
                String imageNumber = errorInfo.getString("imagenumber");
                boolean retryResult = delResultMap.get(imageNumber) != null && delResultMap.get(imageNumber);
                errorInfo.set("retryresult", retryResult ? 1 : 0);
                errorInfo.set("retrycount", 1);
            }
            SaveServiceHelper.update(imageErrorInfos);
        }
    }

    /**
     * 异构单据影像同步ERP接口
     * @param sourceSys 异构来源
     * @param heteroGeneId 异构单据ID
     * @param imageNumber 影像编码
     * @param imageState 影像状态
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    @Override
    public Map<String, Object> synHeteroGeneImageInfo(String sourceSys,
                                                      String heteroGeneId, String imageNumber, String imageState) {
        // Validates the state, binds the image number to the heterogeneous id under a 5000 ms lock
        // and writes it back to the linked bill; for a linked bill, states 2 and 4 complete the
        // workflow and notify ssc while state 3 sends the task back for rescan. The map returned
        // holds success, plus code and msg on validation failures.
        Map<String, Object> resultMap = new HashMap<>(4);

        // step 1: 影像状态可选值校验
        if(!ArrayUtils.contains(LEGAL_STATUS, imageState)){
            // Code bos-image.100001 reports a state outside LEGAL_STATUS.
            resultMap.put("success", false);
            resultMap.put("code", "bos-image.100001");
            resultMap.put("msg", ResManager.loadKDString("影像状态可选值为0,2,3,4","ImageServiceImpl_27",
                    "bos-image-formplugin"));
            return resultMap;
        }
        // step 2: 异构影像编码导入时的校验
        BillImageFacade billImageFacade = new BillImageFacade();
        // An image number already stored for another heterogeneous id is refused with code
        // bos-image.100002.
        DynamicObject[] billImageInfoByImageNo = billImageFacade.getMapObjbyImageNo(imageNumber);
        // 获取影像编码在影像映射维护表中的单据信息，不为零，需要判断两个异构单据id是否一致
        if(billImageInfoByImageNo != null && billImageInfoByImageNo.length > 0){
            DynamicObject billImageInfo = billImageInfoByImageNo[0];
            // 若影像编码中已存在且异构单据ID不一致，则直接返回异常
            if(!heteroGeneId.equals(billImageInfo.getString("heterogeneid"))){
                resultMap.put("success", false);
                resultMap.put("code", "bos-image.100002");
                resultMap.put("msg", ResManager.loadKDString("影像编码已存在","ImageServiceImpl_28",
                        "bos-image-formplugin"));
                return resultMap;
            }
        }
        // step 3:异构影像编码入影像映射维护表
        String billId = null;
        try (DLock dLock = DLock.create(ERP_SYNC_IMAGE_LOCK + heteroGeneId).fastMode()) {
            // A lock timeout returns success false without code or msg.
            if (dLock.tryLock(5000)) {
                DynamicObject billImageInfo = billImageFacade.getBillImageMapByHeteroGeneId(heteroGeneId);
                // An unknown heterogeneous id gets a new row without a bill id, so billId stays
                // null and none of the bill steps below run.
                if(billImageInfo == null){
                    log.info(heteroGeneId + "在影像映射维护表中不存在数据");
                    billImageInfo = BusinessDataServiceHelper.newDynamicObject("task_billimagemap");
                    billImageInfo.set("heteroGeneId", heteroGeneId);
                    billImageInfo.set("imagenumber", imageNumber);
                    billImageInfo.set("imagestate", imageState);
                    billImageInfo.set("creator", RequestContext.get().getCurrUserId());
                    billImageInfo.set("createbyxh", false);
                    SaveServiceHelper.save(new DynamicObject[]{billImageInfo});
                }else{
                    // An existing row takes the new number and state, and its bill is updated
                    // through writeBack2Bill when the row has billid and billfieldmap.
                    String billNo = billImageInfo.getString("billnumber");
                    String oldImageNumber = billImageInfo.getString("imagenumber");
                    String fbillId = billImageInfo.getString("billid");
                    String oldImageState = billImageInfo.getString("imagestate");
                    log.info("影像映射维护表中，单据id = " + fbillId + "，影像状态为：" + oldImageState + "，单据编号为：" + billNo + "，影像编码为：" + oldImageNumber);
                    billImageInfo.set("imagestate", imageState);
                    billImageInfo.set("imagenumber", imageNumber);
                    SaveServiceHelper.update(billImageInfo);
                    billId = fbillId;
                    writeBack2Bill(billImageInfo, imageNumber, imageState);
                }
            }else{
                log.warn("获取同步ERP的分布式锁超时，异构单据id = " + heteroGeneId);
                resultMap.put("success", false);
                return resultMap;
            }
        }
        // 根据单据ID查询影像
        if(StringUtils.isNotEmpty(billId)){
            // 判断影像状态：2：已上传，3：退回重扫，4：异常
            if("2".equals(imageState) || "4".equals(imageState)){
                // Bill lock as in imageReady; the row is reloaded by bill id before the workflow
                // task is completed, and a timeout skips only the workflow step.
                try (DLock dLock = DLock.create(LOCK_PREFIX + "/" + billId).fastMode()) {
                    if (dLock.tryLock(5000)) {
                        DynamicObject billImageInfo = billImageFacade.getBillImageMapByBillId(billId);
                        if(billImageInfo !=null){
                            // 执行工作流等操作
                            pushWorkFlow(billImageInfo);
                        }
                    }
                }
                // ssc is told whether or not the bill lock was obtained.
                try {
                    Map<String,ImageInfo> sscParams = new HashMap<>(4);
                    ImageInfo sscImageInfo = new ImageInfo();
                    sscImageInfo.setBillId(billId);
                    sscImageInfo.setScanuserId(RequestContext.get().getUserId());
                    sscParams.put(billId, sscImageInfo);
                    DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","uploadImage",
                            new Object[]{ sscParams });
                } catch (Exception e) {
                    log.error("通知共享状态变更出错：" + e.getMessage(), e);
                }
            }else if("3".equals(imageState)){
                // State "3" sends the bill's task back for rescan through SSCImageHandler; state
                // "0" takes no further step.
                SSCImageHandler sscImageHandler = new SSCImageHandler();
                sscImageHandler.updateTask2Rescan(billId);
            }
        }
        resultMap.put("success", true);
        return resultMap;
    }

    /**
     * 删除异构影像信息
     * @param heteroGeneId 异构ID
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    @Override
    public Map<String, Object> delHeteroGeneImageInfo(String heteroGeneId) {
        // Deletes every map row with the heterogeneous id; the image system is not notified.
        Map<String, Object> resultMap = new HashMap<>();
        log.info("调用删除异构影像信息接口，上下文用户：" + RequestContext.get().getUserName() + "，异构单据id = " + heteroGeneId);
        // 若不存在异构单据id，不需要删除影像维护表
        boolean exists = QueryServiceHelper.exists("task_billimagemap",
                new QFilter[] {new QFilter("heterogeneid", "=", heteroGeneId)});
        // Code bos-image.100003 reports an unknown heterogeneous id.
        if(!exists){
            resultMap.put("success", false);
            resultMap.put("code", "bos-image.100003");
            resultMap.put("msg", ResManager.loadKDString("异构单据id不存在","ImageServiceImpl_30",
                    "bos-image-formplugin"));
            return resultMap;
        }
        // 删除异构影像与billID的绑定关系
        int delete = DeleteServiceHelper.delete("task_billimagemap",
                new QFilter[] {new QFilter("heterogeneid", "=", heteroGeneId)});
        log.info("删除结果：" + delete);
        resultMap.put("success", true);
        return resultMap;
    }

    /**
     * 保存影像状态变更
     *
     * @param image 影像映射对象
     * @return 单据id
     */
    private String updateImagestateIntoRescan(DynamicObject image) {
        // Formatting and parsing at second precision drops the milliseconds, e.g. 10:15:30.789 is
        // stored as 10:15:30.000; a ParseException is only logged and leaves modifytime unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            image.set("modifytime", sdf.parse(sdf.format(new Date())));
        } catch (ParseException e) {
            log.error(e);
        }
        // The billid of the saved row is returned for the notices the callers send afterwards.
        SaveServiceHelper.save(new DynamicObject[] { image });
        return image.getString("billid");
    }

    /**
     * 复制两个对象之间的 属性完全相同的（名称+数据类型）属性的值
     * @param source 源
     * @param dest 目的
     */
    private static void copy(Object source, Object dest){
        // Properties are matched by name and exact type, and each source property is written into
        // the first matching target property; the first exception, such as a matched property
        // without a setter, ends the copy and is only logged.
        try{
            // 获取属性
            BeanInfo sourceBean = Introspector.getBeanInfo(source.getClass(),Object.class);
            PropertyDescriptor[] sourceProperty = sourceBean.getPropertyDescriptors();

            BeanInfo destBean = Introspector.getBeanInfo(dest.getClass(),Object.class);
            PropertyDescriptor[] destProperty = destBean.getPropertyDescriptors();

            for (int i = 0; i < sourceProperty.length; i++) {

                for (int j = 0; j < destProperty.length; j++) {

                    if (sourceProperty[i].getName().equals(destProperty[j].getName())
                            && sourceProperty[i].getPropertyType() == destProperty[j].getPropertyType()) {
                        destProperty[j].getWriteMethod().invoke(dest,
                                sourceProperty[i].getReadMethod().invoke(source));
                        break;
                    }
                }
            }
        }catch(Exception e){
            log.error("属性复制失败:"+e.getMessage());
        }

    }


    /**
     * 说明：对影像模块SendImageInfo进行xml特殊字符转义
     *
     */
    private void transferredXml(SendImageInfo sendImageInfo) {
        // Escapes the listed text fields in place, plus three more for the FPY subtype; it must
        // run once per object, since a second pass turns "&amp;" into "&amp;amp;".
        sendImageInfo.setApplierEmail(escapeXMLSpecialChar(sendImageInfo.getApplierEmail()));
        sendImageInfo.setApplierName(escapeXMLSpecialChar(sendImageInfo.getApplierName()));
        sendImageInfo.setImageNo(escapeXMLSpecialChar(sendImageInfo.getImageNo()));
        sendImageInfo.setBillNumber(escapeXMLSpecialChar(sendImageInfo.getBillNumber()));
        sendImageInfo.setBilltype(escapeXMLSpecialChar(sendImageInfo.getBilltype()));
        sendImageInfo.setApplierCompany(escapeXMLSpecialChar(sendImageInfo.getApplierCompany()));
        sendImageInfo.setImageLocationNo(escapeXMLSpecialChar(sendImageInfo.getImageLocationNo()));

        if (sendImageInfo instanceof FpySendImageInfo) {
            FpySendImageInfo fpySendImageInfo = (FpySendImageInfo) sendImageInfo;
            fpySendImageInfo.setApplierUserName(escapeXMLSpecialChar(fpySendImageInfo.getApplierUserName()));
            fpySendImageInfo.setBillTypeName(escapeXMLSpecialChar(fpySendImageInfo.getBillTypeName()));
            fpySendImageInfo.setApplierCompanyNum(escapeXMLSpecialChar(fpySendImageInfo.getApplierCompanyNum()));
        }
    }


    /**
     * 说明：转义XML特殊字符
     *
     * @param value 字段值
     * @return String
     */
    private String escapeXMLSpecialChar(String value) {
        // null and "" are returned unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // & is replaced first, otherwise the & in entities produced by the later steps would be
        // escaped again; e.g. "a<b&c" becomes "a&lt;b&amp;c".
        value = value.replace("&", "&amp;");
        value = value.replace("<", "&lt;");
        value = value.replace(">", "&gt;");
        value = value.replace("\"", "&quot;");
        value = value.replace("'", "&apos;");
        return value;
    }

    /**
     * Groups the ai_daptracker rows of a voucher by source bill type, in first-seen order, into
     * sets of source bill ids; a voucher without rows gives an empty map.
     */
    private static Map<String, HashSet<Long>> getVoucherDirectRelationBill(Long vchId) {
        QFilter vchIdFilter = new QFilter("voucherid", "=", vchId);
        DynamicObjectCollection directSrcBillRelationDynColl = QueryServiceHelper
                .query("ai_daptracker", String.join(",", "billtype", "sourcebillid"), vchIdFilter.toArray());
        return directSrcBillRelationDynColl.stream().collect(Collectors.groupingBy((x) -> {
            return x.getString("billtype");
        }, LinkedHashMap::new, Collectors.mapping((x) -> {
            return x.getLong("sourcebillid");
        }, Collectors.toCollection(HashSet::new))));
    }

    /**
     * 描述：按字段映射将影像编码和影像状态回写到单据
     * @param billImageInfo billImageInfo
     * @param imageNumber imageNumber
     * @param imageState imageState
     */
    private void writeBack2Bill(DynamicObject billImageInfo,
                                      String imageNumber, String imageState) {
        // Copies the image number and state onto the business bill using the field keys stored in
        // billfieldmap; a row without a bill id or without a field map is left alone.
        String billId = billImageInfo.getString("billid");
        if(StringUtil.isEmpty(billId)){
            return;
        }
        String billType = billImageInfo.getString("billtype");
        String fieldMapString = billImageInfo.getString("billfieldmap");
        if(StringUtil.isEmpty(fieldMapString)){
            return;
        }
        String imageNumberKey = null;
        String imageStateKey = null;
        try{
            // 格式如 "{imagenumber=字段标识,imagestatus=字段标识}"
            fieldMapString = fieldMapString.substring(1, fieldMapString.length() - 1);
            // Expects map text like "{imagenumber=f1,imagestatus=f2}", giving imageNumberKey f1
            // and imageStateKey f2; other keys are ignored, and a malformed part stops parsing
            // while keeping the keys found before it.
            String[] split = fieldMapString.split(",");
            for(String element : split){
                String[] keyValue = element.split("=");
                String key = keyValue[0].trim();
                if(key.equals("imagenumber")){
                    imageNumberKey = keyValue[1].trim();
                }else if(key.equals("imagestatus")){
                    imageStateKey = keyValue[1].trim();
                }
            }
        }catch (Exception e){
            log.info("解析字段映射异常：" + e);
        }
        log.info("imageNumberKey = " + imageNumberKey + "， imageStateKey = " + imageStateKey);
        // The bill is loaded by numeric id and billtype only when at least one key was found;
        // billid must be numeric for Long.valueOf.
        if(!StringUtil.isEmpty(imageNumberKey) || !StringUtils.isEmpty(imageStateKey)){
            DynamicObject billInfo = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(billId), billType);
            if(!StringUtils.isEmpty(imageNumberKey)){
                billInfo.set(imageNumberKey, imageNumber);
            }
            if(!StringUtils.isEmpty(imageStateKey)){
                billInfo.set(imageStateKey, imageState);
            }
            // The bill update runs in a new transaction, separate from the map row update the
            // caller has already saved.
            try (TXHandle txHandle = TX.requiresNew("apiWriteBackBillInfo")) {
                SaveServiceHelper.update(new DynamicObject[] { billInfo });
            }
        }
    }
}
