/*
 * Links business bills to image numbers through rows of the task_billimagemap entity, and forwards
 * destroy, rescan and view requests to the image system. Most operations first find the image
 * number for a bill by querying the entity on bill id and bill type. They then fill a notice
 * object and pass it to NoticeImageSysFactory.getInstance(). Whether the image system's returned
 * state counts as success differs by operation. addnewMapInfo works the other way: it writes
 * image-system data back into the entity, matched on image number. The remaining getters load full
 * rows by image number, heterogeneous id or bill id.
 */
package kd.bos.imageplatform.util;

import java.util.HashMap;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.fs.util.StringUtils;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillImageFacade {

    private static final Log log = LogFactory.getLog(BillImageFacade.class);

    private static final String IMAGE_NUMBER = "imagenumber";

    private static final String TASK_BILLIMAGEMAP = "task_billimagemap";

    private static final String BILL_ID = "billid";

    private static final String BILL_TYPE = "billType";

    private static final String ID_IMAGENUMBER = "id,imagenumber";

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    /**
     * Field list for every BusinessDataServiceHelper load here; a field left out of this string is
     * not loaded on the returned objects.
     */
    private static final String TASK_BILLIMAGEMAP_FIELD = "id,billid,billtype,imagenumber,scanuserid,imagestate,creator,wfprocessingid,enternodetime,"
            + "scanclientip,scantime,pagecount,sscunitid,modifier,creatororgid,billnumber,modifytime,heterogeneid,billfieldmap,createtime,nextscanuserid";

    /**
     * 根据影像编码获取单据影像Map对象
     *
     * @param imageNo 影像编码
     * @return DynamicObject[]
     * @throws KDException
     */
    public DynamicObject[] getMapObjbyImageNo(final  String imageNo) throws KDException {
        // Matches on image number alone, so every row with that number is returned, which is why
        // the result is an array.
        QFilter filter = new QFilter(IMAGE_NUMBER, QCP.equals, imageNo);
        QFilter[] filters = {filter};

        return BusinessDataServiceHelper.load(TASK_BILLIMAGEMAP, TASK_BILLIMAGEMAP_FIELD, filters);
    }

    //删除单据影像时同步删除第三方影像系统信息
    public boolean deleteImageSystemData(String bosType, String billID, boolean isImageSystem) throws KDException {
        // Stays false unless the image system answers, so any failure before or during the call
        // yields false.
        boolean destroyImageResult = false;
        String imageNo = null;
        try {
            String remark = ResManager.loadKDString("业务单据已删除，同步删除影像信息！",
                    "BillImageFacade_0", "bos-image-formplugin", new Object[0]);
            String userName = RequestContext.get().getUserName();
            NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
            ORM orm = ORM.create();
            orm.newDynamicObject(TASK_BILLIMAGEMAP);
            QFilter filter = new QFilter(BILL_ID,QCP.equals, billID);
            QFilter filter2 = new QFilter(BILL_TYPE,QCP.equals, bosType);
            QFilter[] filters = {filter,filter2};
            // Takes the first matching row without ordering. With no row, get(0) throws, the catch
            // logs it, and the image system is never called.
            try(DataSet ds = orm.queryDataSet(this.getClass().getName(),
                    TASK_BILLIMAGEMAP, ID_IMAGENUMBER, filters)){
                DynamicObjectCollection collection = orm.toPlainDynamicObjectCollection(ds);
                imageNo = collection.get(0).getString(IMAGE_NUMBER);
            }
            destroyInfo.setImageNo(imageNo);
            destroyInfo.setMessage(remark);
            destroyInfo.setOpreatePerson(userName);
            String result = NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
            // NOT_EXIST is accepted along with SUCCESS, so an image already absent on the
            // image-system side still counts as a successful delete.
            if (ImageStateEnum.SUCCESS.equals(result) || ImageStateEnum.NOT_EXIST.equals(result)) {
                destroyImageResult = true;
            }
        } catch (Exception e) {
            // The exception is only logged; callers learn of failure solely through the false
            // return.
            log.error("deleteImageSystemData Exception", e);

        }
        return destroyImageResult;
    }

    /**
     * 根据业务单据ID和单据类型取单据影像编码
     */
    public String getImageNumberByBillId(long bosType, String billID) throws KDException {
        String imageNumber = null;
        ORM orm = ORM.create();
        DynamicObject obj = orm.newDynamicObject(TASK_BILLIMAGEMAP);
        QFilter filter = new QFilter(BILL_ID,QCP.equals, billID);
        QFilter filter2 = new QFilter(BILL_TYPE,QCP.equals, bosType);
        QFilter[] filters = {filter,filter2};
        // Sorting on createtime descending means that, when a bill has several rows, the newest
        // row's number is returned. With no rows the method returns null.
        try(DataSet ds = orm.queryDataSet(this.getClass().getName(),
                TASK_BILLIMAGEMAP, ID_IMAGENUMBER, filters,"createtime desc")){
            DynamicObjectCollection collection = orm.toPlainDynamicObjectCollection(ds);
            if (collection.size() > 0) {
                obj = collection.get(0);
                imageNumber = obj.getString("imageNumber");
            }
        }
        return imageNumber;
    }

    /**
     * 通知影像系统退回重扫
     */
    public String imageRescen(String bosType, String billid, String billNumber, long operateID, String reScanMsg,int taskid) throws Exception {
        // The rescan check runs before any lookup; any error it raises is rewrapped below as a
        // KDException built from e.toString().
        boolean canRescan = true;
        try {
            //判断任务是否可以重扫
            canRescan = new TaskInterUtils().isTaskCanRescan(bosType, billid, taskid);
        } catch (Exception e) {
            throw new KDException(e.toString());
        }
        if (!canRescan) {
            throw new KDException(ResManager.loadKDString("任务终审已完成，不能退回重扫！",
                    "BillImageFacade_1", "bos-image-formplugin", new Object[0]));
        }
        //获取单据和扫描编号信息
        ORM orm = ORM.create();
        orm.newDynamicObject(TASK_BILLIMAGEMAP);
        QFilter filter = new QFilter(BILL_ID,QCP.equals, billid);
        QFilter filter2 = new QFilter(BILL_TYPE,QCP.equals, bosType);
        QFilter[] filters = {filter,filter2};
        // Starts as an empty string, so both a missing row and a blank stored number fail the
        // isEmpty check below.
        String imageNo = "";
        try(DataSet ds = orm.queryDataSet(this.getClass().getName(),
                TASK_BILLIMAGEMAP, ID_IMAGENUMBER, filters)){
            DynamicObjectCollection collection = orm.toPlainDynamicObjectCollection(ds);
            if (collection.size() > 0) {
                imageNo = collection.get(0).getString(IMAGE_NUMBER);
            }
        }
        if(StringUtils.isEmpty(imageNo)){
            // The %1$s placeholder is filled with billNumber, which is used only in this message.
            throw new KDException(String.format(ResManager.loadKDString("单据：[%1$s] 不存在影像编码信息。",
                    "BillImageFacade_3", "bos-image-formplugin", new Object[0]), billNumber));
        }

        NoticeImageSys2RescanInfo rescanInfo = new NoticeImageSys2RescanInfo();
        rescanInfo.setBarCode(imageNo);
        rescanInfo.setRescanPerson(operateID);
        rescanInfo.setRescanMessage(reScanMsg);
        String noticeReturn = NoticeImageSysFactory.getInstance().rescan(rescanInfo);
        // Unlike deleteImageSystemData, any state other than SUCCESS, including NOT_EXIST, is
        // treated as failure here.
        if (!ImageStateEnum.SUCCESS.equals(noticeReturn)) {
            throw new KDException(ResManager.loadKDString("通知影像系统重扫返回失败！",
                    "BillImageFacade_2", "bos-image-formplugin", new Object[0]));
        }
        log.error("调用退扫完成!");
        return ImageStateEnum.SUCCESS;
    }

    /**
     * 影像系统查看影像的入口
     */
    public String createImagePaths(String imageNumber, String billType, String userAccount, String userName) throws Exception {
        String result = "";
        NoticeImageSysViewInfo viewPhotoInfo = new NoticeImageSysViewInfo();
        viewPhotoInfo.setBarCode(imageNumber);
        viewPhotoInfo.setViewPersonName(userName);
        viewPhotoInfo.setViewUserNumber(userAccount);
        viewPhotoInfo.setType(billType);
        // Returns whatever viewPhoto yields, with no check of its content.
        result = NoticeImageSysFactory.getInstance().viewPhoto(viewPhotoInfo);
        return result;
    }

    /**
     * 根据单据ID查看影像
     */
    public String createImagePathsByBillID(String billID, String billType, String userAccount, String userName) throws Exception {
        String result = null;
        ORM orm = ORM.create();
        DynamicObject mapInfo = orm.newDynamicObject(TASK_BILLIMAGEMAP);
        QFilter filter = new QFilter(BILL_ID,QCP.equals, billID);
        QFilter filter2 = new QFilter("billtype",QCP.equals, billType);
        QFilter[] filters = {filter,filter2};
        // Unordered query; the first row's image number is used, unlike getImageNumberByBillId,
        // which takes the newest.
        DynamicObjectCollection collection = orm.query(TASK_BILLIMAGEMAP, "id,billid,billtype,imagenumber",filters);
        if (collection != null && collection.size() != 0) {

            String imageNumber = null;
            mapInfo = collection.get(0);
            imageNumber = mapInfo.getString("imagenumber");
            result = createImagePaths(imageNumber, billType, userAccount, userName);
        } else {
            // The result then stays null, and callers must handle that.
            BizLog.log("createImagePathsByBillID cannot getBillImageMapCollection by idSet");
        }
        return result;
    }

    /**
     * 影像系统调入后，根据影像系统传回来的信息新增或更新单据影像Map数据
     */
    public void addnewMapInfo(HashMap map) {
        // Upsert keyed on image number: an existing row is updated, otherwise a new one is
        // inserted. Errors are logged and not rethrown.
        try {
            ORM orm = ORM.create();
            DynamicObject obj = orm.newDynamicObject(TASK_BILLIMAGEMAP);
            QFilter filter = new QFilter(IMAGE_NUMBER,QCP.equals, map.get(IMAGE_NUMBER));
            QFilter[] filters = {filter};
            try(DataSet ds = orm.queryDataSet(this.getClass().getName(),
                    TASK_BILLIMAGEMAP, "id,billid,imagenumber,imagestate,creator,createtime,modifier,modifytime", filters)){
                DynamicObjectCollection collection = orm.toPlainDynamicObjectCollection(ds);
                if (collection.size() > 0) {
                    // Reloads the stored object by its id, so the update below writes into that
                    // existing row.
                    obj = BusinessDataServiceHelper.loadSingle(collection.get(0).get("id"), TASK_BILLIMAGEMAP);
                }
                obj.set("billid", map.get("billid"));
                obj.set(IMAGE_NUMBER, map.get(IMAGE_NUMBER));
                obj.set("imagestate", map.get("imagestate"));
                obj.set("creator", map.get("creator"));
                obj.set("createtime", map.get("createtime"));
                // Source keys lastupdateuser and lastupdatetime feed modifier and modifytime; the
                // other keys share the field names. A key missing from the map sets the field to
                // null.
                obj.set("modifier", map.get("lastupdateuser"));
                obj.set("modifytime", map.get("lastupdatetime"));
                // The row count from the lookup chooses the write. For example, 0 rows means a new
                // row is inserted, and 1 or more means the loaded row is updated.
                if (collection.size() == 0) {
                    orm.insert(obj);
                } else if (collection.size() > 0) {
                    orm.update(obj);
                }
            }
            log.error("调用addnewMapInfo成功,单据ID:" + map.get("billid") + "  ,影像编码:" + map.get(IMAGE_NUMBER));
        } catch (Exception e) {
            log.error("调用addnewMapInfo出错,单据ID:" + map.get("billid") + "  ,影像编码:" + map.get(IMAGE_NUMBER) + "  ,出错原因:" + e.getMessage());
        }
    }

    public void updateStateAndNoticEAS() {

    }



    public DynamicObject[]
    getBillImageMapByImageNoSet(Set<String> imageNos) {
        // QCP.in matches rows whose image number is any member of the set.
        QFilter imageNoFilter = new QFilter(IMAGE_NUMBER, QCP.in, imageNos);
        return BusinessDataServiceHelper.load(TASK_BILLIMAGEMAP,
                TASK_BILLIMAGEMAP_FIELD, new QFilter[] { imageNoFilter });
    }

    public DynamicObject getBillImageMapByHeteroGeneId(String heteroGeneId) {
        QFilter heteroGeneFilter = new QFilter("heterogeneid", QCP.equals,
                heteroGeneId);
        return BusinessDataServiceHelper.loadSingle(TASK_BILLIMAGEMAP,
                TASK_BILLIMAGEMAP_FIELD, new QFilter[] { heteroGeneFilter });
    }

    public DynamicObject getBillImageMapByBillId(String billId) {
        // Loads a single row, filtered only on bill id, with no bill type.
        QFilter billIdFilter = new QFilter("billId", QCP.equals, billId);
        return BusinessDataServiceHelper.loadSingle(TASK_BILLIMAGEMAP,
                TASK_BILLIMAGEMAP_FIELD, new QFilter[] { billIdFilter });
    }
}
