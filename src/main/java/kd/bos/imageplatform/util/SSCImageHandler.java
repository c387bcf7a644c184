/*
 * Links the image platform to shared-service bill and task data. It builds the outgoing image
 * descriptor for a bill-image mapping row, fills mapping rows from scan results, and moves mapping
 * rows and task_task rows to new image states, writing a task_statechange row for each task it
 * changes. It also deducts credit points for overdue images: buildCalExpireParam finds when each
 * bill entered its upload step, first from wf_task and then from task_task, and minusCreditPoints
 * turns that time into a working-day count per organization before it calls the remote credit
 * service. Some methods change DynamicObjects in place and leave saving them to the caller.
 */
package kd.bos.imageplatform.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.imageplatform.pojo.ImageReturnCode;
import kd.bos.imageplatform.pojo.ImageStateParamInfo;
import kd.bos.imageplatform.pojo.ReceiveImageInfo;
import kd.bos.imageplatform.pojo.SendImageInfo;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Has no instance state, so each call works only on its arguments, the current RequestContext and
 * the rows it queries.
 */
public class SSCImageHandler {

    /*存在影像*/
    public static final String EXISTS_IMAGES = "Exists";
    /*可扫描*/
    public static final String IMAGE_ALLOW_SCAN = "AllowScan";
    /**
     * SUCCESS and FAIL are the per-image result codes that updateImageStateBatch puts into each
     * ImageReturnCode.
     */
    public static final String IMAGE_READY = "1";
    public static final String SUCCESS = "1";
    public static final String FAIL = "0";
    /**
     * Shared logger for all methods, including the credit-deduction failures that
     * minusCreditPointsByExpireImage catches.
     */
    private static final Log log = LogFactory.getLog(SSCImageHandler.class);
    private static final String IMAGE_NUMBER = "imagenumber";
    private static final String BILL_TYPE = "billtype";
    private static final String IMAGE_STATE = "imagestate";
    private static final String TASK_BILLIMAGEMAP = "task_billimagemap";
    private static final String SSCIMAGE_HANDLER_2 = "SSCImageHandler_2";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String BILL_ID = "billid";

    /**
     * Expects a task_billimagemap-style row whose "creator" field holds a bos_user primary key.
     */
    public SendImageInfo getImageInfo(DynamicObject mapObj) {
        log.info("SSCImageHandler.getImageInfo-start: mapObj" + mapObj);
        String creator = mapObj.getString("creator");

        SendImageInfo sendImageInfo = new SendImageInfo();
        // If no user matches the creator, the applier phone, email and name stay unset, but the
        // rest of the descriptor is still filled.
        DynamicObject userObject = BusinessDataServiceHelper.loadSingle(creator, "bos_user");
        if (userObject != null) {
            String phone = userObject.getString("phone");
            String email = userObject.getString("email");
            String name = userObject.getString("name");
            sendImageInfo.setApplierPhone(phone);
            sendImageInfo.setApplierEmail(email);
            sendImageInfo.setApplierName(name);
        }
        sendImageInfo.setBillNo(mapObj.getString(BILL_ID));
        sendImageInfo.setImageNo(mapObj.getString(IMAGE_NUMBER));
        sendImageInfo.setBillNumber(mapObj.getString("billnumber"));
        sendImageInfo.setImageExists(EXISTS_IMAGES);
        sendImageInfo.setApplier(creator);
        sendImageInfo.setBilltype(mapObj.getString(BILL_TYPE));
        sendImageInfo.setApplierCompany("");
        // The current account id is sent as the ERP data id, so the result depends on the calling
        // request's context.
        sendImageInfo.setErpDataId(RequestContext.get().getAccountId());
        sendImageInfo.setSelfCreated(String.valueOf(mapObj.getBoolean("createbyxh")));
        // AllowScan is set only for the no-image and rescan states. For any other state the
        // allow-scan field keeps its default.
        if (ImageStateEnum.NO_IMAGE_VALUE.equals(mapObj.getString(IMAGE_STATE)) || ImageStateEnum.RESCAN_IAMGE_VALUE.equals(mapObj.getString(IMAGE_STATE))) {
            sendImageInfo.setImageAllowScan(IMAGE_ALLOW_SCAN);
        }
        log.info("SSCImageHandler.getImageInfo-end: imageInfo" + sendImageInfo);
        return sendImageInfo;
    }


    /**
     * Fills scan details into the given mapping row and advances its image state. It does not save
     * the row. A null imageReadyInfo skips the scan fields but still updates state, modifier and
     * times. Any other BaseImageInfo subtype fails the cast with ClassCastException.
     */
    public void buildBillImageInfo(DynamicObject billImage, BaseImageInfo imageReadyInfo) {
        ReceiveImageInfo receiveImageInfo = (ReceiveImageInfo) imageReadyInfo;
        if (receiveImageInfo != null) {
            String scanUserId = receiveImageInfo.getScanUserID();
            if (StringUtils.isBlank(scanUserId)) {
                // A blank scan user id is stored as the four-letter text "null", not as a database
                // null.
                scanUserId = "null";
            }
            // 只保留标记"((()))"之前的用户id
            if (scanUserId.contains("((()))")) {
                // Example: "1001((()))abc" becomes "1001". A string that starts with the marker
                // becomes empty.
                scanUserId = scanUserId.substring(0, scanUserId.indexOf("((()))"));
            }
            billImage.set("scanuserid", scanUserId);
            billImage.set("scanclientip", receiveImageInfo.getScanClientIP());
            int pageCount = receiveImageInfo.getPageCount();
            // A zero or negative page count leaves the existing pagecount value in place.
            if (pageCount > 0) {
                billImage.set("pagecount", pageCount);
            }
            // The scan client IP is used as the scan-point name for the bos_sscunitlist lookup.
            String sscUnit = receiveImageInfo.getScanClientIP();
            long sscUnitId = 0L;
            try {
                // Any lookup exception is logged and the unit id stays 0, so a bad scan point
                // never stops the row update.
                sscUnitId = getSSCUnitByName(sscUnit);
            } catch (Exception e) {
                log.error("不存在名为【" + sscUnit + "】的扫描点");
            }
            billImage.set("sscunitid", sscUnitId);
        }
        String imageState = billImage.getString(IMAGE_STATE);
        String targetImageState = ImageStateEnum.HAS_IMAGE_VALUE;
        // A row waiting for a rescan moves to the re-upload state. Every other state becomes the
        // has-image state.
        if (ImageStateEnum.RESCAN_IAMGE_VALUE.equals(imageState)) {
            targetImageState = ImageStateEnum.REUPLOAD_IMAGE_VALUE;
        }
        billImage.set(IMAGE_STATE, targetImageState);
        billImage.set("modifier", RequestContext.get().getCurrUserId());
        billImage.set("scantime", new Date());
        billImage.set("nextscanuserid", RequestContext.get().getCurrUserId());
    }


    /**
     * Builds deduction parameters and charges them in one pass. Any exception from
     * minusCreditPoints is only logged, so the items after the failing one are not processed and
     * the caller sees no error.
     */
    public void minusCreditPointsByExpireImage(List<DynamicObject> billImageList) {
        List<Map<String, Object>> billImageMap = buildCalExpireParam(billImageList);
        try {
            minusCreditPoints(billImageMap);
        } catch (Exception e) {
            log.error("影像超期信用扣分异常：" + e);
        }
    }

    /**
     * 构造扣分参数
     * @param billImageList
     * @return
     */
    private List<Map<String,Object>> buildCalExpireParam(List<DynamicObject> billImageList ){
        // Collectors.toMap throws IllegalStateException if two rows share the same "billId" value,
        // so callers must pass at most one row per bill.
        Map<String,DynamicObject> billImageMap = billImageList.stream().collect(Collectors.toMap(d->d.getString("billId"), Function.identity()));
        Set<String> billIds = new HashSet<>(billImageMap.keySet());
        List<Map<String,Object>> calList = new ArrayList<>(billImageList.size());
        QFilter businessKeyFilter = new QFilter("businesskey","in",billIds);
        QFilter categoryFilter = new QFilter("category","=","SSCImageUploadNew");
        // Workflow tasks in the SSCImageUploadNew category come first. A bill with several such
        // tasks gets one parameter map per task.
        DynamicObjectCollection wfTask = QueryServiceHelper.query("wf_task","id,businesskey,createdate",new QFilter[]{businessKeyFilter,categoryFilter});
        if(!wfTask.isEmpty()){
            for(DynamicObject dynamicObject : wfTask){
                Map<String,Object> param = new HashMap<>(8);
                String billId = dynamicObject.getString("businesskey");
                param.put("billId",billId);
                DynamicObject billImage = billImageMap.get(billId);
                // Every wf_task row matches the "in" filter, so this lookup assumes the
                // businesskey equals a key in billImageMap.
                param.put("billType", billImage.getString("billtype"));
                Date enterNodeTime = billImage.getDate("enternodetime");
                // When the row has no recorded entry time, the workflow task's creation date is
                // used and copied into the row together with the task id. This method does not
                // save that change.
                if(enterNodeTime == null){
                    enterNodeTime = dynamicObject.getDate("createdate");
                    billImage.set("enternodetime",enterNodeTime);
                    billImage.set("wfprocessingid",dynamicObject.get("id"));
                    log.info(billId+"进入节点时间为空，写回影像映射维护表enterNodeTime "+enterNodeTime);
                }
                param.put("calTime",enterNodeTime);
                param.put("orgId",billImage.getString("creatororgid"));
                param.put("billNo", billImage.getString("billnumber"));
                // The creator field must be a loaded reference, or getPkValue is called on null.
                param.put("userId",billImage.getDynamicObject("creator").getPkValue());
                calList.add(param);
                //挑出已经处理
                billIds.remove(billId);
            }
        }

        // 工作流中未找到的单据,再去共享任务里面查
        if(billIds.isEmpty()){
            return calList;
        }
        QFilter billIdFilter = new QFilter("billid", "in", billIds);
        // Only shared tasks whose pooltype is "3" are considered.
        QFilter poolTypeFilter = new QFilter("pooltype", "=", "3");
        DynamicObjectCollection sscTask = QueryServiceHelper.query("task_task", "billid,createtime", new QFilter[]{billIdFilter, poolTypeFilter});
        // 按照单据id分组,同一个单据进过多次任务,取job的createtime最新的
        Map<String, List<DynamicObject>> billTaskMap = sscTask.stream().collect(Collectors.groupingBy(d1 -> d1.getString("billid")));
        for (Map.Entry<String, List<DynamicObject>> entry : billTaskMap.entrySet()) {
            String billId = entry.getKey();
            Map<String, Object> param = new HashMap<>(8);
            param.put("billId", billId);
            DynamicObject billImage = billImageMap.get(billId);
            List<DynamicObject> tasks = entry.getValue();
            param.put("billType", billImage.getString("billtype"));
            param.put("orgId",billImage.getString("creatororgid"));
            param.put("billNo", billImage.getString("billnumber"));
            param.put("userId",billImage.getDynamicObject("creator").getPkValue());
            Date calTime;
            // groupingBy never produces empty lists, so each group here leads to one parameter
            // map.
            if (tasks !=null && tasks.size() != 0) {
                calTime = tasks.get(0).getDate("createtime");
                for (DynamicObject d : tasks) {
                    Date time =d.getDate("createtime");
                    // Keeps the latest createtime. Example: tasks created at 09:00 and 11:00 give
                    // 11:00. A null createtime in a later task throws NullPointerException inside
                    // compareTo.
                    if(calTime.compareTo(time)<0){
                        calTime = time;
                    }
                }
                param.put("calTime", calTime);
                calList.add(param);
                //挑出已经处理
                billIds.remove(billId);
            }
        }
        // Bills found in neither source get no parameter map, so no points are deducted for them.
        if(!billIds.isEmpty()){
            log.info(billIds+"单据不在影像上传节点或共享任务待上传影像节点，不扣分。");
        }
        return calList;
    }

    /**
     * 信用扣分
     *
     * @param calExpireParam
     */
    private void minusCreditPoints(List<Map<String, Object>> calExpireParam) throws Exception {
        // Caches one WorkDateUtil per organization id so that a batch with many bills from one org
        // builds the calendar only once.
        Map<String, WorkDateUtil> orgWorkDateUtilMap = new HashMap<>(calExpireParam.size());
        // 从2020年起算
        Date startDate = new Date(1577808000000L);
        Date now = new Date();
        for (Map<String, Object> param : calExpireParam) {
            String billType = (String) param.get("billType");
            String billId = (String) param.get("billId");
            String userId = String.valueOf(param.get("userId"));
            String billNo = (String) param.get("billNo");
            String orgId = (String) param.get("orgId");
            Date calDate = (Date) param.get("calTime");
            // The credit service can replace the bill creator with a configured user. An empty
            // result means a configuration exists without a value, and the bill is skipped.
            userId = queryCreditArgsUserId(billType, billId, userId);
            if (StringUtils.isEmpty(userId)) {
                log.error(String.format("minusCreditPoints error, billType:{%s}, billNo:{%s}", billType, billNo));
                continue;
            }
            int offset = 0;
            WorkDateUtil workDateUtil = orgWorkDateUtilMap.get(orgId);
            // 按组织缓存工作日历
            if (workDateUtil == null) {
                // Long.parseLong throws NumberFormatException on a null or non-numeric orgId. That
                // exception leaves this loop and is caught by the caller, so the remaining bills
                // are skipped too.
                workDateUtil = WorkDateUtil.getInstance(Long.parseLong(orgId), startDate, now);
                // An organization without a working calendar is skipped and not cached, so it is
                // looked up again for its next bill.
                if (workDateUtil == null) {
                    log.info(orgId + "无工作日历，不进行信用扣分");
                    continue;
                }
                orgWorkDateUtilMap.put(orgId, workDateUtil);
            }
            // The overdue offset is the number of working days between the entry time and now, as
            // counted by the org calendar.
            offset = workDateUtil.calWorkDayBetweenDay(calDate, now);
            log.info("影像就绪计算超期天数：calDate = " + calDate + ", offset = " + offset);
            Map<String, String> serviceCallParam = new HashMap<>();
            serviceCallParam.put("billId", billId);
            // The service receives the bill type under the "billNumber" key and the bill number
            // under "billNo".
            serviceCallParam.put("billNumber", billType);
            serviceCallParam.put("billNo", billNo);
            serviceCallParam.put("userId", userId);
            log.info("call minusCreditPoints, param:" + serviceCallParam);
            String json = SerializationUtils.toJsonString(serviceCallParam);
            // Each bill is sent in its own remote call, with the JSON parameters and the
            // working-day offset as its two arguments.
            DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "minusCreditPoints", new Object[] {json, offset});

        }
    }

    /**
     * Asks the credit service which user to charge for this bill type and bill id. It has three
     * outcomes: null keeps the passed userId, -1 returns "" so the caller skips the bill, and any
     * other id is returned as its decimal string.
     */
    private String queryCreditArgsUserId(String billType, String billId, String userId) {
        Long userIdByAppObj = (Long) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "getCreditArgAppObj", new Object[] {billType, billId});
        if (userIdByAppObj == null) {
            // 未配置, 原样返回
            return userId;
        }else if(-1 == userIdByAppObj){
            //配置了但配置参数为空
            return "";
        }
        return userIdByAppObj + "";
    }

    /**
     * 计算t1与t2日期之间的周末天数，包含起止时间
     *
     * @param t1
     * @param t2
     * @return
     */
    private int computeHolidays(Date t1, Date t2) {
        // Counts Saturdays and Sundays from the earlier date to the later one, both ends included,
        // swapping the calendars first when t1 is later than t2. Example: Friday to Monday counts
        // 2. The time of day is kept while stepping, so an end date with an earlier clock time
        // than the start drops that final day.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(t1);
        c2.setTime(t2);
        int count = 0;
        if (c1.compareTo(c2) > 0) {
            Calendar tmp = c1;
            c1 = c2;
            c2 = tmp;
        }
        while (c1.compareTo(c2) <= 0) {
            // Calendar.DAY_OF_WEEK is 1 for Sunday and 7 for Saturday.
            if (c1.get(Calendar.DAY_OF_WEEK) == 1 || c1.get(Calendar.DAY_OF_WEEK) == 7) {
                count++;
            }
            c1.add(Calendar.DAY_OF_YEAR,1);
        }
        return count;
    }

    /**
     * 从扫描点名称获获取扫描点信息
     *
     * @param sscUnitName
     * @return
     * @throws KDException
     */
    private long getSSCUnitByName(String sscUnitName) throws KDException {
        // The new empty object is the fallback when no scan point has that name. Its id is then
        // returned in place of a queried one.
        ORM orm = ORM.create();
        DynamicObject sscunitObj = orm.newDynamicObject("bos_sscunitlist");
        QFilter filter = new QFilter("name", "=", sscUnitName);
        QFilter[] filters = new QFilter[1];
        filters[0] = filter;
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_sscunitlist", "id", filters);
        // When several scan points share the name, the first row returned is used.
        if ((collection != null) && (collection.size() > 0)) {
            sscunitObj = collection.get(0);
        }
        return sscunitObj.getLong("id");
    }

    /**
     * 向任务中心提供接口
     *
     * @param baseList
     * @throws KDException
     */
    @SuppressWarnings("deprecation")
    public void TaskCenterService(BaseImageList baseList) throws KDException {
        // Forwards the submitted image states to the task centre through updatJobIsImaStat with
        // the flag true. Afterwards imageNo holds the image number of the last list entry.
        String imageNo = null;
        ImageStateParamInfo imageInfo = null;
        Set taskImageSet = new HashSet(16);
        List<Object> imageNoList = new ArrayList(10);
        BizLog.log("*********taskImageSet.size:" + taskImageSet.size() + ",baseList.getImageList().size():" + baseList.getImageList().size());
        // taskImageSet starts empty here, so for a non-empty list every entry passes both checks
        // and is forwarded.
        if (taskImageSet.size() != baseList.getImageList().size()) {
            Iterator listIter = baseList.getImageList().iterator();
            while (listIter.hasNext()) {
                imageInfo = (ImageStateParamInfo) listIter.next();
                imageNo = imageInfo.getImageNo();
                if (!taskImageSet.contains(imageNo)) {
                    imageNoList.add(imageInfo);
                }
            }
        }
        // The update runs before the null check, so an empty list still reaches updatJobIsImaStat
        // before the exception below is thrown.
        String imageNoRes = new TaskInterUtils().updatJobIsImaStat(imageNoList, true);
        if (imageNo == null) {
            throw new KDException(BosErrorCode.variableNotValid, new Object[]{ResManager.loadKDString("imageNo为空", "SSCImageHandler_0", "bos-image-formplugin", new Object[0])});
        }
        // A returned image number that differs from the last submitted one is only logged here.
        // The rescan variant throws instead.
        if (!imageNo.equals(imageNoRes)) {
            String message = "update SSC image state error!";
            BizLog.log(message);
        }
    }

    /**
     * 向任务中心提供接口 重扫
     *
     * @param baseList
     * @throws KDException
     */
    @SuppressWarnings("deprecation")
    public void TaskCenterServiceRescan(BaseImageList baseList) {
        // Same flow as TaskCenterService, but it calls updatJobIsImaStat with "2" and false, and
        // it throws KDException when the returned image number does not match.
        String imageNo = null;
        ImageStateParamInfo imageInfo = null;
        Set taskImageSet = new HashSet();
        List<Object> imageList = new ArrayList();
        BizLog.log("*********taskImageSet.size:" + taskImageSet.size() + ",baseList.getImageList().size():" + baseList.getImageList().size());
        if (taskImageSet.size() != baseList.getImageList().size()) {
            Iterator listIter = baseList.getImageList().iterator();
            while (listIter.hasNext()) {
                imageInfo = (ImageStateParamInfo) listIter.next();
                imageNo = imageInfo.getImageNo();
                if (!taskImageSet.contains(imageNo)) {
                    imageList.add(imageInfo);
                }
            }
        }
        String imageNoRes = new TaskInterUtils().updatJobIsImaStat(imageList, "2", false);
        if (imageNo == null) {
            throw new KDException(BosErrorCode.variableNotValid, new Object[]{ResManager.loadKDString("imageNo为空", "SSCImageHandler_0", "bos-image-formplugin", new Object[0])});
        }
        if (!imageNo.equals(imageNoRes)) {
            String message = "update SSC image state error!";
            BizLog.log(message);
            // A mismatch is logged and then thrown, so the caller sees the failure.
            throw new KDException(message);
        }
    }


    /**
     * 更新单据影像关系信息--批量
     * @param imageNoMap
     * @return
     */
    public DynamicObject[] buildBillImageInfoAndUpdateTask(HashMap<String, ImageStateParamInfo> imageNoMap) {

        // Loads the mapping rows for the given image numbers, sets each one to the submitted
        // state, and returns them without saving. The caller must save the returned rows.
        DynamicObject[] noImageData = new BillImageFacade().getBillImageMapByImageNoSet(imageNoMap.keySet());
        Map<String, String> billIdImageNumberMap = new HashMap<>(imageNoMap.size());
        for (DynamicObject billImage : noImageData) {
            String imageNo = billImage.getString("imagenumber");
            ImageStateParamInfo imageStateParamInfo = imageNoMap.get(imageNo);
            String state = String.valueOf(imageStateParamInfo.getState());
            billImage.set(IMAGE_STATE, state);
            billImage.set("modifytime", new Date());
            billImage.set("modifier", RequestContext.get().getCurrUserId());
            billImage.set("scanuserid", imageStateParamInfo.getScanUserID());
            billImage.set("nextscanuserid", RequestContext.get().getCurrUserId());
            // When two rows share a bill id, the later row's image number replaces the earlier one
            // in this map.
            billIdImageNumberMap.put(billImage.getString(BILL_ID), imageNo);
        }

        // 获取任务, 上传成功将影像就绪任务中的任务退回状态置为可扫描
        DynamicObject[] tasks = null;
        // Without any matched rows there are no bill ids, so the task query is skipped and the
        // unsaved rows are returned.
        if (billIdImageNumberMap.size() != 0) {
            QFilter filter = new QFilter(BILL_ID, "in", billIdImageNumberMap.keySet());
            tasks = BusinessDataServiceHelper.load("task_task", "id,billid,billtype,tasktypeid,state,apprevalmessage,imagenumber,rescanopinion", new QFilter[]{filter});
        }
        if (tasks == null || tasks.length == 0) {
            log.info("未查询到单据对应的任务：" + imageNoMap.keySet());
            return noImageData;
        }
        // 修改影像就绪任务
        List<DynamicObject> changedTaskList = new ArrayList<>(tasks.length);
        List<DynamicObject> stateChangeList = new ArrayList<>(10);
        ORM orm = ORM.create();
        for (DynamicObject task : tasks) {
            String billId = task.getString(BILL_ID);
            String imageNo = billIdImageNumberMap.get(billId);
            ImageStateParamInfo imageStateParamInfo = imageNoMap.get(imageNo);
            // Skips a task whose bill maps to an image number missing from the submitted map.
            if (imageStateParamInfo == null) {
                continue;
            }
            int state = imageStateParamInfo.getState();
            // Only a submitted state of 3 changes tasks, and only tasks in state 7 or 13 are moved
            // to state 2. Every such move also gets a state-change record with operation "5".
            if (state == 3) {
                int taskState = task.getInt("state");
                if (taskState == 7 || taskState == 13) {
                    task.set("state", "2");
                    task.set("rescanopinion", ResManager.loadKDString("通过updateImageState.do接口调用修改", "SSCImageHandler_1", "bos-image-formplugin", new Object[0]));
                    changedTaskList.add(task);
                    DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
                    stateChangeobj.set("message", ResManager.loadKDString("通过updateImageState.do接口调用修改", "SSCImageHandler_1", "bos-image-formplugin", new Object[0]));
                    Long userId;
                    try{
                        // A scan user id that is not a number, or is null, falls back to the
                        // request's user id.
                        userId = Long.parseLong(imageStateParamInfo.getScanUserID());
                    }catch (Exception e){
                        userId = Long.valueOf(RequestContext.get().getUserId());
                    }
                    stateChangeobj.set("operatorid", userId);
                    stateChangeobj.set("operation", "5");
                    stateChangeobj.set("changetime", new Timestamp(System.currentTimeMillis()));
                    stateChangeobj.set("jobid", task.getPkValue());
                    stateChangeobj.set("tasktype", task.getString("tasktypeid"));
                    stateChangeobj.set("billtype", task.getString("billtype"));
                    stateChangeobj.set("oldjobstate", String.valueOf(taskState));
                    stateChangeobj.set("newjobstate", "2");
                    stateChangeList.add(stateChangeobj);
                }
            }
        }

        // Changed tasks are saved first and their state-change records after, each in one batch
        // call.
        if (changedTaskList.size() > 0) {
            DynamicObject[] changeTaskArray = changedTaskList.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(changeTaskArray);
        }
        if (stateChangeList.size() > 0) {
            SaveServiceHelper.save(stateChangeList.toArray(new DynamicObject[0]));
        }
        return  noImageData;
    }


    /**
     * 将单据对应的退回状态任务修改为可扫描
     * @param billId
     */
    public void updateTask2Rescan(String billId){

        // 获取任务, 上传成功将影像就绪任务中的任务退回状态置为可扫描
        QFilter filter = new QFilter(BILL_ID, "in", billId);
        // Uses the same column list as the batch method. With a single bill id, the "in" filter
        // matches that one id.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task", "id,billid,billtype,tasktypeid,state,apprevalmessage,imagenumber,rescanopinion", new QFilter[]{filter});
        if (tasks == null || tasks.length == 0) {
            log.info(billId + "未查询到单据对应的任务");
            return;
        }
        for(DynamicObject task : tasks) {
            int taskState = task.getInt("state");
            // Applies the same 7-or-13 to 2 change as buildBillImageInfoAndUpdateTask, but records
            // the current user as the operator.
            if (taskState == 7 || taskState == 13) {
                task.set("state", "2");
                task.set("rescanopinion", ResManager.loadKDString("通过updateImageState.do接口调用修改", "SSCImageHandler_1", "bos-image-formplugin", new Object[0]));
                DynamicObject stateChangeobj = BusinessDataServiceHelper.newDynamicObject("task_statechange");
                stateChangeobj.set("message", ResManager.loadKDString("通过updateImageState.do接口调用修改", "SSCImageHandler_1", "bos-image-formplugin", new Object[0]));
                stateChangeobj.set("operatorid", RequestContext.get().getCurrUserId());
                stateChangeobj.set("operation", "5");
                stateChangeobj.set("changetime", new Timestamp(System.currentTimeMillis()));
                stateChangeobj.set("jobid", task.getPkValue());
                stateChangeobj.set("tasktype", task.getString("tasktypeid"));
                stateChangeobj.set("billtype", task.getString("billtype"));
                stateChangeobj.set("oldjobstate", String.valueOf(taskState));
                stateChangeobj.set("newjobstate", "2");
                // Saves each task and its record one at a time, so a failure partway leaves the
                // earlier tasks already saved.
                SaveServiceHelper.save(new DynamicObject[]{task});
                SaveServiceHelper.save(new DynamicObject[]{stateChangeobj});
            }
        }
    }

    /**
     * 更新单据影像关系表的状态
     * @param imageNoMap
     * @return
     */
    public List<ImageReturnCode> updateImageStateBatch(HashMap<String, ImageStateParamInfo> imageNoMap) {
        // Returns one code per image number, listing found rows as SUCCESS in load order and then
        // the numbers with no row as FAIL. Example: keys A and B with only A stored give [A
        // SUCCESS, B FAIL].
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<ImageReturnCode> imageReturnCodes = new ArrayList<>(16);
        Set<String> imageNoSet = new HashSet<>(16);
        //图像流水号
        Set<String> imageNos = imageNoMap.keySet();
        log.info("影像编码:"+imageNos);
        QFilter filter = new QFilter("imagenumber", "in", imageNos);
        DynamicObject[] billimagemaps = BusinessDataServiceHelper.load(TASK_BILLIMAGEMAP, "id,imagenumber,imagestate,modifytime,modifier", new QFilter[]{filter});
        // When no row matches at all, every submitted image number is reported as FAIL and nothing
        // is saved.
        if (billimagemaps == null || billimagemaps.length ==0) {
            for (String imageNo : imageNos) {
                imageReturnCodes.add(new ImageReturnCode(imageNo, FAIL));
            }
            return imageReturnCodes;
        }

        for (DynamicObject billimagemap : billimagemaps) {
            String imagenumber = billimagemap.getString("imagenumber");
            imageNoSet.add(imagenumber);
            // The state is written without a range check. Two stored rows with the same image
            // number each get a SUCCESS entry.
            int state = imageNoMap.get(imagenumber).getState();
            billimagemap.set(IMAGE_STATE, state);
            try {
                // Formatting and then parsing the current time drops the milliseconds, so
                // modifytime is stored to the second.
                billimagemap.set("modifytime", sdf.parse(sdf.format(new Date())));
                billimagemap.set("modifier", RequestContext.get().getCurrUserId());
            } catch (ParseException e) {
                log.error(e);
            }
            log.info(imagenumber+":修改状态成功");
            imageReturnCodes.add(new ImageReturnCode(imagenumber, SUCCESS));
        }
        // All matched rows are saved in one call after the loop, so the SUCCESS codes are built
        // before that save runs.
        SaveServiceHelper.save(billimagemaps);

        for (String imageNo : imageNos) {
            if (!imageNoSet.contains(imageNo)) {
                imageReturnCodes.add(new ImageReturnCode(imageNo, FAIL));
            }
        }
        return imageReturnCodes;
    }

    /**
     * 判断状态值,目前只支持5种
     * @param state
     * @return
     */
    private boolean isRightState(int state){
        // Accepts exactly the integers 0 through 4 by comparing their decimal text. Example: 3
        // gives true, and 5 or -1 gives false.
        String strState = state +"";
        return "0".equals(strState) || "1".equals(strState) || "2".equals(strState) || "3".equals(strState) || "4".equals(strState);
    }

}
