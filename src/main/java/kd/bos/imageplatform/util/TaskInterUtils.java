/*
 * Keeps task records in step with image uploads for the bill that an image number is bound to in
 * task_billimagemap. updatJobIsImaStat is the entry point: it resolves each image number to that
 * bill's task ids through getListTask. It then hands them to updaTaskIsImag or
 * updaTaskIsImagToRescan, which change image flag, state, old state, pool type and upload time and
 * record transitions through addJobStateTime. The two static methods read the same map table and
 * publish its rows as ImageStatusSynMessage objects to a message queue. The class keeps no mutable
 * state of its own, so only the constant field names below are shared between methods.
 */
package kd.bos.imageplatform.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.image.dto.ImageStatusSynMessage;
import kd.bos.imageplatform.pojo.ImageStateParamInfo;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TaskInterUtils {

    private static final Log log = LogFactory.getLog(TaskInterUtils.class);
    private static final String IMAGE_NUMBER="imagenumber";
    private static final String TASK_BILLIMAGEMAP="task_billimagemap";
    private static final String BILLID = "billid";
    private static final String TASK_TASK = "task_task";
    private static final String BOS_MSERVICE_FORM="bos-mservice-form";
    /**
     * Expands to "id,billid,billtype", the columns read from the map table when only the bound
     * bill is needed.
     */
    private static final String SELECT_FIELDS = "id,"+BILLID +",billtype";
    private static final String STATE = "state";
    /**影像上传时间*/
    private static final String IMAGE_UPLOADTIME = "imageuploadtime";
    private static final String IMAGEOK="imageok";
    private static final String OLD_TASKSTATE = "oldtaskstate";
    private static final String BILL_TYPE = "billtype";
    /**
     * Expands to "billtype.id", used to filter tasks on the id of their referenced bill type.
     */
    private static final String BILLTYPE_ID = BILL_TYPE + ".id";
    /**
     * 根据imagenumber获取业务单据数据，进行发送MQ
     * @param imageNumber 影像编号
     */
    public static void sendAllImageInfo2Mq(String imageNumber) {

        // Matches map rows by exact image number; the same filter drives both the existence check
        // and the read.
        QFilter[] qFilters={new QFilter(IMAGE_NUMBER, "=", imageNumber)};

        // Checking first means no publisher is created when no map row matches; when several
        // match, queryOne returns a single row.
        if (QueryServiceHelper.exists(TASK_BILLIMAGEMAP, qFilters)) {
            DynamicObject allInfo = QueryServiceHelper.queryOne(TASK_BILLIMAGEMAP, "*", qFilters);
            ImageStatusSynMessage message = ImageStatusSynMessage.transformFromDynamic(allInfo);
            MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", "kd.bos.imageplatform.service.status_update");

            // A failed publish is only logged and not rethrown. The finally block closes the
            // publisher on both paths.
            try {
				publisher.publish(message);
			} catch (Exception e) {
                log.error("\u53d1\u9001MQ\u5931\u8d25\uff1a"+e);
            } finally {
                publisher.close();
            }
        }
	}

    /**
     * Batch form of sendAllImageInfo2Mq: one "in" query covers every image number, and one
     * publisher is shared by all rows found.
     */
    public static void batchSendAllImageInfo2Mq(Set<String> imageNoSet) {
        QFilter[] qFilters={new QFilter(IMAGE_NUMBER, "in", imageNoSet)};
        DynamicObjectCollection images= QueryServiceHelper.query(TASK_BILLIMAGEMAP,"*",qFilters);

        // Returning before the publisher is created means an empty result opens and closes
        // nothing.
        if (images.isEmpty()) {
            return;
        }

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", "kd.bos.imageplatform.service.status_update");
        try {
            for (DynamicObject image : images) {
                ImageStatusSynMessage message = ImageStatusSynMessage.transformFromDynamic(image);

                // Each publish has its own try, so one failed message is logged and the loop still
                // sends the rest; the outer finally closes the publisher once.
                try {
                    publisher.publish(message);
                } catch (Exception e) {
                    log.error("\u53d1\u9001MQ\u5931\u8d25\uff1a"+e);
                }
            }
        } finally {
            publisher.close();
        }

    }

	/**
	 * Walks the list, whose elements must be ImageStateParamInfo or the cast throws
	 * ClassCastException. It returns the image number of the last element, which is null for an
	 * empty list or when that element has none. For each image it updates the bill's open tasks,
	 * moves pool-type "3" tasks back to pool type "0", and may run two remote workflow calls per
	 * task.
	 */
	public String updatJobIsImaStat(List list,boolean isImageNo) throws KDException {
		BizLog.log("list in updatJobIsImaStat is......"+list);
		String imageNo = null ;
		//获取影像信息
    	Iterator iterator = list.iterator();
		String message = null ;
        String scanUserID = null;
		while(iterator.hasNext()){
			ImageStateParamInfo imageInfo = (ImageStateParamInfo) iterator.next();
			//将影像信息赋值
			imageNo = imageInfo.getImageNo() ;
            // isImageNo does not change inside the loop. When it is true, message and scanUserID
            // stay null for the whole task-update step.
            if(!isImageNo) {
                message = imageInfo.getMessage();
                scanUserID = imageInfo.getScanUserID();
                log.info("imageInfo.getScanUserID()"+scanUserID);
            }
			// Elements without an image number are logged and skipped; the loop goes on with the
			// next one.
			if(imageNo==null){
				BizLog.log("imageNo is null");
			}else{
				List jobList = getListTask(imageNo);
				getOperedListTask(imageNo);
				getFinishListTask(imageNo);
				// updaTaskIsImag returns true at once on an empty list, and this check also avoids
				// the log line.
				if(CollectionUtils.isNotEmpty(jobList)) {
				    log.info("\u67e5\u627e\u5230\u4efb\u52a1List-"+jobList.size()+":"+jobList);
					updaTaskIsImag(jobList,message,scanUserID);
				}
				//更新任务池状态
				ORM orm = ORM.create();
				// The map row is read again here for its billid, which selects the pooled tasks to
				// reset.
				DynamicObject imageMap = orm.queryOne(TASK_BILLIMAGEMAP,"id,billtype,billid", new QFilter[] {new QFilter(IMAGE_NUMBER, "=", imageNo)});
				if(imageMap!=null){
					QFilter f1 = new QFilter(BILLID, "=", imageMap.get(BILLID));
					// Only tasks of the bound bill whose pooltype is "3" are loaded. Each gets
					// pooltype "0" and a fresh createtime, then all are saved in one call.
					QFilter f2 = new QFilter("pooltype", "=", "3");
					log.info("\u66f4\u65b0\u6211\u7684\u4efb\u52a1\u4e3a\u5f85\u5206\u914dtask_task\u8fc7\u6ee4\u6761\u4ef6:billid\uff1a"+imageMap.get(BILLID)+",imageNo:"+imageNo);
					QFilter[] fs = {f1,f2};
					DynamicObject[] collection = BusinessDataServiceHelper.load(TASK_TASK,
							"billid,createtime,id,imageok,oldtaskstate,state,imageuploadtime,source,"+BILL_TYPE+".externalerp.number,personid,assignid,pooltype",fs);
					log.info("\u66f4\u65b0\u6211\u7684\u4efb\u52a1\u4e3a\u5f85\u5206\u914d-start");
					
					for(DynamicObject d:collection){
						d.set("pooltype","0");
						Date now = new Date();
						d.set("createtime",now);
					}
					log.info("\u66f4\u65b0\u6211\u7684\u4efb\u52a1\u4e3a\u5f85\u5206\u914d"+TASK_TASK+":"+collection.length);
					SaveServiceHelper.save(collection);
					log.info("\u66f4\u65b0\u6211\u7684\u4efb\u52a1\u4e3a\u5f85\u5206\u914d-end");
					//任务状态变更
					for(DynamicObject d:collection){	
						try{
						    // The scan user is read from the element again, so the workflow step
						    // below has it even when isImageNo left it null earlier.
						    scanUserID = imageInfo.getScanUserID();
						}catch(Exception e){
						  log.error("\u83b7\u53d6\u626b\u63cf\u5458id\u62a5\u9519",e);
						}
						try{
                            // getExternalerp returns "" when no task has this billid, so the
                            // comparison fails and no workflow call is made.
                            String externalerp = getExternalerp(imageMap.get(BILLID));
							if(externalerp.equalsIgnoreCase("KDCC")){
								long scanID = 0;
								// The external scan user id is first mapped through
								// bas_datamapping. Only when no mapping exists (-1) is the raw
								// value parsed. For example, "1001" with no mapping gives scanID
								// 1001. A null or non-numeric value throws, and the catch below
								// logs it.
								if((scanID = getDataMapping(scanUserID))==-1){
									scanID =  Long.parseLong(scanUserID);
								}
								// The two ssc task-service calls run in this order for the single
								// task: addWFCommon with an empty string, the localized text and
								// scanID, then updateWFNameAndPersonNocheckPerson. A failure in
								// either is logged, and the loop moves on to the next task.
								DispatchServiceHelper.invokeBizService("ssc",
										"task",
										"ITaskService",
										"addWFCommon", 
										new Object[]{new DynamicObject[]{d},"",ResManager.loadKDString("\u4e0a\u4f20\u5f71\u50cf\u6210\u529f", "TaskInterUtils_0", "bos-image-formplugin", new Object[0]),scanID});
								
								DispatchServiceHelper.invokeBizService("ssc",
										"task",
										"ITaskService",
										"updateWFNameAndPersonNocheckPerson",		
										new Object[]{new DynamicObject[]{d},ResManager.loadKDString("\u4e00\u7ea7\u5ba1\u6279", "TaskInterUtils_1", "bos-image-formplugin", new Object[0])}
										);
								
							}
						}catch(Exception e){
							log.error("\u6539\u53d8\u5de5\u4f5c\u6d41\u72b6\u6001\u9519\u8bef",e);
						}
					}
				}else{
					log.info("\u672a\u67e5\u8be2\u5230\u5f71\u50cf\u6620\u5c04\u8868\uff0cimageNo:"+imageNo);
				}
				// This log line is written whether or not a map row was found.
				log.info("\u4fee\u6539\u4efb\u52a1\u6c60\u72b6\u6001\u6210\u529f");
			}
		}

		
		return imageNo;
	}
	
	 /**
	  * Same walk over ImageStateParamInfo elements as the other overload, with the same return
	  * value. Each bill's open tasks are handed to updaTaskIsImagToRescan with the element's
	  * message, or null when isImageNo is true.
	  */
	 public String updatJobIsImaStat(List list,String state,boolean isImageNo) throws KDException {
			BizLog.log("list in updatJobIsImaStat is......"+list);
			String imageNo = null ;
			//获取影像信息
	    	Iterator iterator = list.iterator();
			String message = null ;
			String sscType = null;
            String scanUserID = null;
			while(iterator.hasNext()){
				ImageStateParamInfo imageInfo = (ImageStateParamInfo) iterator.next();
				//将影像信息赋值
				imageNo = imageInfo.getImageNo() ;
                if(!isImageNo) {
                    message = imageInfo.getMessage();
                    scanUserID = imageInfo.getScanUserID();
                    sscType = imageInfo.getSscType();
                }
				if(imageNo==null){
					BizLog.log("imageNo is null");
				}else{
					List jobList = getListTask(imageNo);
					getOperedListTask(imageNo);
					getFinishListTask(imageNo);
					
					// getListTask always returns a list and never null, so size() is safe here.
					if(jobList.size()!=0){
						updaTaskIsImagToRescan(jobList,message);
					}
				}
			}
			return imageNo;
		}

	
	/**
	 * 获取影像进度管理任务信息(未完成)
	 * @param imageNo 影像编号
	 * @return 影像对应单据下的任务id列表
	 * */
	public List getListTask(String imageNo){
		// Resolves the image number to a billid through the first matching map row. It then
		// returns the ids, as Long values, of that bill's tasks whose state is not "8". With no
		// map row, billID stays "" and the task query runs with an empty billid.
		List list=new ArrayList();
		//通过影像编号， 查找影像映射表工单编号
        String billID = "";
        long billtypeid = 0;
		ORM orm = ORM.create();
		QFilter mapFilter = new QFilter(IMAGE_NUMBER, "=", imageNo);
		QFilter[] mapFilters = {mapFilter};
		DynamicObjectCollection mapCollection = orm.query(TASK_BILLIMAGEMAP,SELECT_FIELDS, mapFilters);
		if(mapCollection==null || mapCollection.size()==0){
		}else{
			// When several map rows share the image number, only the first one returned is used.
			billID = mapCollection.get(0).getString(BILLID);
		}
        QFilter filter2 = new QFilter(STATE, "<>", "8");
		QFilter filter3 = new QFilter(BILLID, "=", billID);
		QFilter [] filters = {filter2,filter3};
		// try-with-resources closes the DataSet once its rows are copied into a collection.
		try (DataSet ds = orm.queryDataSet(this.getClass().getName(),TASK_TASK, "id", filters)) {
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, TASK_TASK);

			if (collection != null && collection.size() > 0) {
				for (int i = 0; i < collection.size(); i++) {
					list.add(collection.get(i).getLong("id"));
				}
			}
		}
		return list;
	}
	/**
	 * 获取影像进度管理任务信息
	 * @param imageNo 影像编号
	 * @return 影像对应单据下的任务id列表
	 * */
	public List getOperedListTask(String imageNo){
		// Same image-to-bill lookup as getListTask, but returns the ids of the bill's tasks in
		// every state.
		List list=new ArrayList();
		//通过影像编号， 查找影像映射表工单编号
		String billID = "";
        String billtype = null;
		ORM orm = ORM.create();
		QFilter mapFilter = new QFilter(IMAGE_NUMBER, "=", imageNo);
		QFilter[] mapFilters = {mapFilter};
		DynamicObjectCollection mapCollection = orm.query(TASK_BILLIMAGEMAP,SELECT_FIELDS, mapFilters);
		if(mapCollection==null || mapCollection.size()==0){
		}else{
			billID = mapCollection.get(0).getString(BILLID);
		}
         
         QFilter f2 = new QFilter(BILLID, "=", billID);
         QFilter[] fs = {f2};

		try (DataSet ds = orm.queryDataSet(this.getClass().getName(),TASK_TASK, "id", fs)) {
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, TASK_TASK);

			if (collection != null && collection.size() > 0) {
				for (int i = 0; i < collection.size(); i++) {
					list.add(collection.get(i).getLong("id"));

				}
			}
		}
		
		return list;
	}
	/**
	 * 获取影像进度管理任务信息
	 * @param imageNo 影像编号
	 * @return 影像对应单据下的历史任务id列表
	 * */
	public List<String> getFinishListTask(String imageNo){
		// Same lookup, but reads ids from task_taskhistory. The elements are Long values from
		// getLong, stored through the raw list.
		List list=new ArrayList();
		//通过影像编号， 查找影像映射表工单编号
		String billID = "";
        String billtype = null;
		ORM orm = ORM.create();
		QFilter mapFilter = new QFilter(IMAGE_NUMBER, "=", imageNo);
		QFilter[] mapFilters = {mapFilter};
		DynamicObjectCollection mapCollection = orm.query(TASK_BILLIMAGEMAP,SELECT_FIELDS, mapFilters);
		
		if(mapCollection==null || mapCollection.size()==0){
		}else{
			billID = mapCollection.get(0).getString(BILLID); 
		}
		QFilter f2 = new QFilter(BILLID, "=", billID);
		QFilter[] fs = {f2};
		try (DataSet ds = orm.queryDataSet(this.getClass().getName(),"task_taskhistory", "id", fs)) {
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "task_taskhistory");

			if (collection != null && collection.size() > 0) {
				for (int i = 0; i < collection.size(); i++) {
					list.add(collection.get(i).getLong("id"));

				}
			}
		}
		return list;
	}
	/**
	 * For each task id it tries two paths. First it loads the task only if imageok is "0"; if
	 * found, it marks the image as received, releases a pool-type "3" task to state "12", stamps
	 * the upload time and saves. Otherwise it looks for the same task with a non-empty upload time
	 * and state "2". If found, it records a change to state "7" and rewrites state, old state and
	 * flag. The first exception stops the loop and returns false; tasks saved before it stay
	 * saved. A null or empty list returns true.
	 */
	public boolean updaTaskIsImag(List jobList,String message){
		if(jobList==null||jobList.size()==0){
			return true;
		}
		try {
			QFilter filter3;
			for(int i=0;i<jobList.size();i++){
			
				QFilter filter = new QFilter("id", "=",  jobList.get(i));
				QFilter filter2 = new QFilter(IMAGE_UPLOADTIME, "=","");
				filter3 = new QFilter(IMAGEOK, "=","0");
		
				QFilter[] filters = {filter,filter3};
				DynamicObject[] collection = BusinessDataServiceHelper.load(TASK_TASK,"id,imageok,oldtaskstate,state,"+IMAGE_UPLOADTIME+",pooltype",filters);
				DynamicObject obj = null;
				if(collection==null || collection.length==0)
				{
					MainEntityType mainType = EntityMetadataCache.getDataEntityType(TASK_TASK);
					MainEntityType entityType = EntityMetadataCache.getDataEntityType(TASK_TASK);
					
					QFilter filter4 = new QFilter("id", "=", jobList.get(i));
					QFilter filter5 = new QFilter(IMAGE_UPLOADTIME, "<>","");
					QFilter filter6 = new QFilter(STATE, "=","2");
					QFilter[] filters2 = {filter4,filter5,filter6};
					// These columns include personid.id, tasktypeid.id and billtype.id because
					// addJobStateTime reads them from this row.
					DynamicObjectCollection collection2=QueryServiceHelper.query(TASK_TASK, "id,imageok,oldtaskstate,state,"+IMAGE_UPLOADTIME+",personid.id,tasktypeid.id,billtype.id", filters2);
					
					if(collection2==null || collection2.size()==0)
					{
						// A task matching neither path is left unchanged.
						continue;
					}
					
					log.info("updaTaskIsImag-\u5f71\u50cf\u91cd\u4f20:"+collection2.size());
					// The query row only feeds the history record; the object written back is
					// loaded separately by id.
					obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(collection2.get(0).getLong("id")), mainType);
					// The history row must be written before state is set, because addJobStateTime
					// takes the old state from the current value "2".
					addJobStateTime(collection2.get(0), "16", "7", "0", message,null);
					obj.set(STATE, "7");	// 变为影像上传中
					obj.set(OLD_TASKSTATE, "4");
					obj.set(IMAGEOK, "1");
					BusinessDataWriter.save(entityType, new Object[] {obj});
					continue;
				
				} else {

				log.info("updaTaskIsImag-\u5f71\u50cf\u4e0a\u4f20:"+collection.length);			
				obj = collection[0];
				obj.set(IMAGEOK, "1");		// 表示此任务下的工单的影像上传标识
				// 查看当前任务状态
				String curPoolType = obj.getString("pooltype");
				// The current state is copied into oldtaskstate before it is overwritten with
				// "12"; reversing these two lines would lose the previous state.
				if("3".equals(curPoolType)) {
					obj.set(OLD_TASKSTATE, obj.getString(STATE));
					obj.set(STATE, "12");
					obj.set("pooltype", "0");
					log.info("Moudle of image start update state " + jobList);
				}
				obj.set(IMAGE_UPLOADTIME, new Date());
				SaveServiceHelper.save(collection);
				}
			}

		} catch (Exception e) {
			log.error("updaTaskIsImag \u5931\u8d25. "+e.getMessage(),e);
			return false;
		}

		return true;
	}
	
	/**
	 * Same two-path flow as the two-argument updaTaskIsImag. The differences are that it loads
	 * extra columns (source, external system number, personid, assignid) and tests the upload time
	 * with "is not null" instead of "<> ''".
	 */
	public boolean updaTaskIsImag(List jobList, String message,String scanUserID){
		if(jobList==null||jobList.size()==0){
			return true;
		}
		try {
			QFilter filter3;
			
			for(int i=0;i<jobList.size();i++){
			
				QFilter filter = new QFilter("id", "=",  jobList.get(i));
				filter3 = new QFilter(IMAGEOK, "=","0");
		
				QFilter[] filters = {filter,filter3};
				DynamicObject[] collection = BusinessDataServiceHelper.load(TASK_TASK,
						"id,imageok,oldtaskstate,state,"+IMAGE_UPLOADTIME+",source,"+BILL_TYPE +".externalerp.number,personid,assignid,pooltype",filters);
				
				DynamicObject obj = null;
            // Null is checked separately so the load count is logged even when the array is empty.
            if(collection!=null){
                log.info("updaTaskIsImag-\u5f71\u50cf\u4e0a\u4f20:"+collection.length);
            }
            if(collection!=null&&collection.length!=0){
                obj = collection[0];
				obj.set(IMAGEOK, "1");
				String curPoolType = obj.getString("pooltype");
				if("3".equals(curPoolType)) {
					obj.set(OLD_TASKSTATE, obj.getString(STATE));
					obj.set(STATE, "12");
					obj.set("pooltype", "0");
					log.info("Moudle of image start update state " + jobList);
				} 
              obj.set(IMAGE_UPLOADTIME, new Date());
					SaveServiceHelper.save(collection);	
				}
			else
			{
					MainEntityType mainType = EntityMetadataCache.getDataEntityType(TASK_TASK);
					MainEntityType entityType = EntityMetadataCache.getDataEntityType(TASK_TASK);
					
					QFilter filter4 = new QFilter("id", "=", jobList.get(i));
					QFilter filter5 = new QFilter(IMAGE_UPLOADTIME, "is not null","");
					QFilter filter6 = new QFilter(STATE, "=","2");
					QFilter[] filters2 = {filter4,filter5,filter6};
					DynamicObjectCollection collection2=QueryServiceHelper.query(TASK_TASK, "id,imageok,oldtaskstate,state,"+IMAGE_UPLOADTIME+",personid.id,tasktypeid.id,billtype.id", filters2);
					
					if(collection2==null || collection2.size()==0){
						continue;
					}
					
							
					log.info("updaTaskIsImag-\u5f71\u50cf\u91cd\u4f20:"+collection2.size());
					obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(collection2.get(0).getLong("id")), mainType);
					addJobStateTime(collection2.get(0), "16", "7", "0", message,null);
					obj.set(STATE, "7");	// 变为影像上传中
					obj.set(OLD_TASKSTATE, "4");
					obj.set(IMAGEOK, "1");
					BusinessDataWriter.save(entityType, new Object[] {obj});
			}
			}
		} catch (Exception e) {
			log.error("updaTaskIsImag \u5931\u8d25. "+e.getMessage(),e);
			return false;
		}
		return true;
	}
	
	/**
	 * For each id it reads the task with the reference columns addJobStateTime needs. It records
	 * an operation "16" change to state "7", then sets state "7", old state "4" and imageok "1"
	 * through orm.update. Unlike updaTaskIsImag, it checks no current state or flag first. A write
	 * failure returns false at once, and an error in the query itself propagates to the caller.
	 */
	public boolean updaTaskToNormal(List jobList, String message) throws KDException{
		
		if(jobList==null||jobList.size()==0){
			return true;
		} 

		for(int i=0;i<jobList.size();i++){
			ORM orm = ORM.create();
			
			QFilter filter = new QFilter("id", "=",  jobList.get(i));
		
			QFilter[] filters = {filter};
			
			try (DataSet ds = orm.queryDataSet(this.getClass().getName(),TASK_TASK, "id,imageok,oldtaskstate,state,"+IMAGE_UPLOADTIME+",personid.id,tasktypeid.id,billtype.id", filters)) {
				DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, TASK_TASK);
				if(collection==null || collection.size()==0){
					continue;
				}
				try {
					DynamicObject obj = collection.get(0);
					//更新任务状态
					addJobStateTime(obj, "16", "7", "0", message,null);
					obj.set(STATE, "7");	// 变为影像上传中
					obj.set(OLD_TASKSTATE, "4");
					obj.set(IMAGEOK, "1");
					orm.update(obj);
				} catch (Exception e) {
					BizLog.log("updaTaskIsImag ERROR. "+e);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 写入任务状态变更记录
	 * @param jobObj 任务
	 * @param newJobState 新任务状态
	 */
	public static void addJobStateTime(DynamicObject jobObj, String operation, 
			String newJobState,String messageState,String message,String innerMsg) throws KDException{
		// Inserts one task_statechange row. jobObj must carry id, state, personid.id,
		// tasktypeid.id and billtype.id. oldjobstate comes from jobObj's current state, so callers
		// must call this before changing that state. Operation, messageState, message and innerMsg
		// are stored as given.
		ORM orm = ORM.create();
		DynamicObject stateChangeObj = orm.newDynamicObject("task_statechange");

		stateChangeObj.set("jobid", jobObj.getString("id"));
		stateChangeObj.set("oldjobstate", jobObj.getString("state"));
		stateChangeObj.set("newjobstate", newJobState);
		stateChangeObj.set("message", message);
		stateChangeObj.set("messagestate", messageState);
		stateChangeObj.set("operatorid", jobObj.getLong("personid.id"));
		stateChangeObj.set("operation", operation);
		stateChangeObj.set("tasktype", jobObj.getLong("tasktypeid.id"));
		stateChangeObj.set("billtype", jobObj.getLong("billtype.id"));
		stateChangeObj.set("changetime", new Date());
		stateChangeObj.set("innermsg", innerMsg);
		orm.insert(stateChangeObj);
	}
	
	/**
	 * 判断任务是否可以重扫
	 * @param bosType
	 * @param billID
	 * @param taskid
	 * @return boolean
	 */
	public boolean isTaskCanRescan(String bosType, String billID,int taskid) {
	
		ORM orm = ORM.create();
		DynamicObject taskObj = orm.newDynamicObject(TASK_TASK);
		QFilter filter = new QFilter("id", "=", taskid);
		QFilter[] filters = { filter };
		// An unknown task id throws a KDException with localized text, rather than returning
		// false.
		DynamicObjectCollection collection = QueryServiceHelper.query(TASK_TASK, "id, islastaudit, state", filters);
		if (collection == null || collection.size() == 0) {
			throw new KDException(ResManager.loadKDString("\u4efb\u52a1\u4e0d\u5b58\u5728\uff01", "TaskInterUtils_2", "bos-image-formplugin", new Object[0]));
		}
		taskObj = collection.get(0);
		boolean islastaudit = taskObj.getBoolean("islastaudit");// 是否是最末审批节点
		String state = taskObj.getString("state");// 当前任务状态
		// Returns false only when the task is the last approval node and its state is "3"; every
		// other combination returns true.
		if (islastaudit && "3".equals(state)) {
			// 已审核的任务，不可重扫
			return false;
		}
		return true;
	}

	/**
	 * For each id it reads the task with no field list, records an operation "5" change to state
	 * "2", then sets state "2", old state "3" and imageok "1" through orm.update. Ids with no task
	 * are skipped. The first write failure is logged and returns false, leaving earlier tasks
	 * updated. A null or empty list returns true.
	 */
	public boolean updaTaskIsImagToRescan(List jobList,String message){
		if(jobList==null||jobList.size()==0){
			return true;
		}
		//任务重传
		for(int i=0;i<jobList.size();i++){
			ORM orm = ORM.create();
			
			QFilter filter = new QFilter("id", "=",  jobList.get(i));
		
			QFilter[] filters = {filter};
			
			try (DataSet ds = orm.queryDataSet(this.getClass().getName(),TASK_TASK, filters)) {
				DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, TASK_TASK);

				if(collection==null || collection.size()==0){
					continue;
				}
				try {
					DynamicObject obj = collection.get(0);
					
					addJobStateTime(obj, "5", "2", "0", message,null);
					obj.set(STATE, "2");
					obj.set(OLD_TASKSTATE, "3");
					obj.set(IMAGEOK, "1");
					orm.update(obj);
				} catch (Exception e) {
					BizLog.log("updaTaskIsImag ERROR. "+e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the task_taskbill rows whose id matches, with each row's bindbill number.
	 */
	private DynamicObjectCollection getBindBillById(Long id) {
		ORM orm = ORM.create();
		QFilter f2 = new QFilter("id", "=", id);
		QFilter[] fs = {f2};
		return QueryServiceHelper.query("task_taskbill", "id,bindbill.number", fs);
	}
	
	/**
	 * 影像重传数据写入状态变更表 其中操作字段为16
	 */
	private void reUploadStateChange(String imageNo){
		// Builds one operation "16" task_statechange row for the bill bound to the image number,
		// with fixed old state "2" and new state "7" whatever the task's real state. The operator
		// is the current request user. Any exception is only logged.
		try {
		ORM orm = ORM.create();	
		DynamicObject imageMap = orm.queryOne(TASK_BILLIMAGEMAP,"id,"+BILL_TYPE+",billid", new QFilter[] {new QFilter(IMAGE_NUMBER, "=", imageNo)});
		Long billtype = 0L;
		Long taskid = 0L;
		Long tasktypeid = 0L;
		if(imageMap!=null){
			DynamicObjectCollection doc = orm.query(TASK_TASK, new QFilter[] {new QFilter(BILLTYPE_ID, "=", imageMap.get(BILL_TYPE)),new QFilter(BILLID, "=", imageMap.get(BILLID))});
			DynamicObject[] doa = doc.toArray(new DynamicObject[doc.size()]);
			// When several tasks match, the ids of the last one win. With no map row or no
			// matching task, the ids stay 0.
			for(DynamicObject d : doa){
				billtype = d.getLong("billtype.id");
				taskid = d.getLong("id");
				// tasktypeid is read as a referenced object, so a task without a type throws here,
				// and the outer catch logs it.
				DynamicObject dy = (DynamicObject) d.get("tasktypeid");
				tasktypeid = dy.getLong("id");
			}
		}
		Timestamp changetime = new Timestamp(System.currentTimeMillis());
		long operatorid = Long.parseLong(RequestContext.get().getUserId());
		MainEntityType type = EntityMetadataCache.getDataEntityType("task_statechange");
		DynamicObject stateChangeobj = new DynamicObject(type);
		stateChangeobj.set("message", ResManager.loadKDString("\u5f71\u50cf\u91cd\u4f20", "TaskInterUtils_3", "bos-image-formplugin", new Object[0]));
		stateChangeobj.set("operatorid",operatorid);
		stateChangeobj.set("operation","16");		/**操作之影像状态改变*/
		stateChangeobj.set("changetime", changetime);
		stateChangeobj.set("jobid", taskid);
		stateChangeobj.set("tasktype", tasktypeid);
		stateChangeobj.set("billtype", billtype);
		stateChangeobj.set("oldjobstate","2");
		stateChangeobj.set("newjobstate", "7");/**任务变为影像上传*/
		BusinessDataWriter.save(type, new Object[] {stateChangeobj});
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * 对接
	 * 根据外部数据id获取映射的内部id，未找到时返回-1
	 * @param scanUserID
	 * @return
	 */
	private long getDataMapping(String scanUserID) {
		// Looks up the internal dataid mapped to an external id, returning -1 when no row matches,
		// as updatJobIsImaStat expects.
		QFilter idFilter = new QFilter("extdataid", "=", scanUserID);
		QFilter[] filters = {idFilter};
		DynamicObject datamapping= QueryServiceHelper.queryOne("bas_datamapping","dataid", filters);
		if(datamapping==null){
			return -1;
		}
		return datamapping.getLong("dataid");
	}
	
	/**
	 * 对接
	 * 由工单ID获取工单的对接系统
	 * @return externalerp 对接系统
	 */
	private String getExternalerp(Object billid){
		// Takes two lookups: the first task with this billid gives its bill type id, then the
		// task_taskbill row with that id gives the external system number. Returns "" when no task
		// has the billid.
		QFilter idFilter = new QFilter(BILLID, "=", billid);
		QFilter[] filters = {idFilter};
		DynamicObject taskObject = QueryServiceHelper.queryOne(TASK_TASK,BILL_TYPE, filters);
		if(taskObject==null){
			return "";
		}
		
		idFilter = new QFilter("id", "=", taskObject.getString(BILL_TYPE));
		filters = new QFilter[]{idFilter};
		DynamicObject taskbillObject = QueryServiceHelper.queryOne("task_taskbill","externalerp.number", filters);
		return taskbillObject.getString("externalerp.number");
		
	}
}
