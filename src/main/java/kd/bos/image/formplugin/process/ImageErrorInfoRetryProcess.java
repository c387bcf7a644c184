/*
 * Retries deleting the image numbers named in a list of error records, batch by batch, and
 * publishes its progress and outcome into BosImageDistributeSessionCache under keys prefixed
 * "RetryProcess_" plus the task id. run drives doExecute, which walks the batches from a cached
 * starting sequence and hands each one to deleteImageBatch. After each batch it stores a percent
 * and a tip, then sets the completed or interrupted flag. Last, it writes retry counts and results
 * back to the bas_imageerrorinfo records. The public static accessors let a polling form read
 * those flags, the per-image messages and the loop count, and then remove every key with
 * clearCache.
 */
package kd.bos.image.formplugin.process;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.image.pojo.ImageErrorInfo;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <h1>影像编码错误记录处理工具</h1>
 */
public class ImageErrorInfoRetryProcess implements Runnable {

    /** 日志对象. */
    private static final Log log = LogFactory.getLog(ImageErrorInfoRetryProcess.class);
    /** 任务id. */
    private final String taskId;
    /** 每批次数量. */
    private final int batchCount;
    /** 所有的错误记录. */
    private final List<ImageErrorInfo> errorInfos;
    /** 已存在的影像编码清单. */
    private final List<String> existImageNumberList;

    /** 调用删除补偿的标识. */
    private static final String TAG_DELRETRY = "TAG_OPERATION_DELRETRY";

    /** 构造器. */
    public ImageErrorInfoRetryProcess(final String taskId, final int batchCount,
                                      final List<ImageErrorInfo> errorInfos,
                                      final List<String> existImageNumberList) {
        this.taskId = taskId;
        this.batchCount = batchCount;
        this.errorInfos = errorInfos;
        this.existImageNumberList = existImageNumberList;
    }

    /**
     * Any exception from doExecute sets the interruption flag first. The finish flag is set in the
     * finally block, so a poller sees finish=true after both a normal run and a failed one.
     */
    @Override
    public void run() {
        try {
            doExecute();
        } catch (Exception e) {
            setInterruption(this.taskId/* 任务id */, true/* 是否中断 */);
            log.error("BatchAllocateTaskException:" + e.getMessage(), e);
        } finally {
            setFinished(this.taskId/* 任务id */, true/* 是否结束 */);
        }
    }

    /**
     * 删除影像编码补偿的主流程.
     */
    private void doExecute() {
        // The batch count is one more than the integer quotient. With 250 records and batchCount
        // 100, times is 3 and the batches hold 100, 100 and 50 records. With 200 records, times is
        // also 3, but the third batch is empty and the loop breaks. A batchCount of 0 throws
        // ArithmeticException here, which run turns into an interruption.
        int totalCount = this.errorInfos.size();
        // 分批处理数量.
        int times = totalCount / this.batchCount + 1;
        // The starting batch comes from the "_batchseq" cache key and defaults to 0. finishCount
        // starts at seq * batchCount, so batches before seq count as already done.
        int seq = getBatchSeq(this.taskId);
        // 已经执行的数量.
        int finishCount = seq * this.batchCount;
        for (; seq < times; seq++) {
            // 获取当前第N组参数的ID集合.
            List<ImageErrorInfo> ids = getCurrIds(seq);
            if (ids.isEmpty()) {
                break;
            }
            // A failing batch is only logged. Its records still count toward finishCount, so the
            // loop moves on and can still reach the completed state.
            try {
                deleteImageBatch(this.taskId, ids);
            } catch (Exception e) {
                log.info(e.getMessage());
            }
            finishCount += ids.size();
            // The percent uses integer division. For 250 records after the first batch of 100, it
            // is 100 * 100 / 250 = 40. When there are no records, the first batch is empty and the
            // loop breaks before this division is reached.
            int percent = finishCount * 100 / totalCount;
            String tip =
                    String.format(ResManager.loadKDString("操作分批处理中，每批%1$s张，已完成 %2$s/%3$s张",
                            "ImageErrorInfoRetryProcess_0", "bos-image-formplugin"), this.batchCount,
                            finishCount, totalCount);
            // 记录进度条进度.
            setProgress(this.taskId, percent);
            // 记录进度条提示.
            setProgressTip(this.taskId, tip);
        }
        // With no records, finishCount is 0, which equals totalCount, so the task is marked
        // completed. It is marked interrupted only if fewer records were counted than exist.
        if (finishCount >= totalCount) {
            setCompleted(this.taskId/* 任务id */, true/* 完成标记 */);
        } else {
            setInterruption(this.taskId, true);
        }

        // The map from image id to success is filled only by recordRetryResult. If no deletion was
        // attempted, nothing is stored and the database update is skipped.
        Map<String, Boolean> retryResult = getRetryResultFromCache(taskId);
        if (retryResult != null) {
            // 查询待补偿的清单相匹配的记录.
            List<String> imageIds =
                    this.errorInfos.stream().map(ImageErrorInfo::getImageId).collect(Collectors.toList());
            QFilter filter = new QFilter("imageid", "in", imageIds);
            // 查询错误记录.
            DynamicObject[] errorInfoArray = BusinessDataServiceHelper.load("bas_imageerrorinfo",
                    "imageid,retrycount,retryresult", new QFilter[]{filter});
            if (errorInfoArray != null && errorInfoArray.length > 0) {
                // 更新重试次数和重试结果.
                for (DynamicObject errorInfo : errorInfoArray) {
                    // A record whose stored retryresult is already "1" keeps both its count and
                    // its result. It is still passed to the update below.
                    if ("1".equals(errorInfo.getString("retryresult"))) {
                        // 已经重试成功的记录不再重试，保持原样.
                        continue;
                    }
                    int retryCount = errorInfo.getInt("retrycount");
                    String imageId = errorInfo.getString("imageid");
                    // An image id missing from the map counts as a failure. Its retry count still
                    // goes up by one, and its result becomes "0".
                    boolean result = retryResult.get(imageId) != null ? retryResult.get(imageId) : false;
                    retryCount++;
                    errorInfo.set("retrycount", retryCount);
                    errorInfo.set("retryresult", result ? "1" : "0");
                }
                SaveServiceHelper.update(errorInfoArray);
            }
        }

    }

    /**
     * 删除影像编码相关.
     * @param taskId 任务id.
     * @param imageErrorInfoList 需要处理的影像编码错误记录清单.
     */
    private void deleteImageBatch(String taskId, List<ImageErrorInfo> imageErrorInfoList) {
        // Every entry takes one of three paths: already succeeded, image number reused, or delete
        // attempted. Each path calls addExecuteCount once, so the execute count equals the number
        // of entries handled. The two skip paths also add a message to the error list, so the form
        // counts them among its failures.
        for (ImageErrorInfo info : imageErrorInfoList) {
            // 获取影像编码.
            String imageNumber = info.getImageNumber();
            // Skipped records get no retry result in the cache, so doExecute leaves them as they
            // are through the "1" check.
            if ("1".equals(info.getRetryresult())) {
                // 如果重试成功，则不再重试.
                // 记录缓存数据.
                recordErrorInfoInCache(taskId, imageNumber,
                        ResManager.loadKDString("该错误记录已经重试成功，不再重试。", "ImageErrorInfoRetryProcess_2",
                                "bos-image-formplugin"));
                // 记录执行该循环了.
                addExecuteCount(taskId);
            } else {
                // 判断是否存在于已存在的影像编码清单中.
                if (this.existImageNumberList.contains(imageNumber)) {
                    // 记录缓存数据.
                    recordErrorInfoInCache(taskId, imageNumber, ResManager.loadKDString(
                            "该影像编码存在于影像映射维护表，可能是影像编码复用了，不执行删除重试。", "ImageErrorInfoRetryProcess_3",
                            "bos-image-formplugin"));
                    // 记录执行该循环了.
                    addExecuteCount(taskId);
                    // Reused image numbers are not deleted and get no retry result.
                    continue;
                }
                String userName = info.getCreator();
                // 删除当前影像编码.
                NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
                destroyInfo.setImageNo(imageNumber);
                destroyInfo.setMessage(ResManager.loadKDString("手动重试删除影像编码", "ImageErrorInfoRetryProcess_1",
                        "bos-image-formplugin"));
                destroyInfo.setOpreatePerson(userName);
                // The operating person is the record's creator, while the user account and name
                // come from the current request context of the worker thread.
                destroyInfo.setUseraccount(RequestContext.get().getUserId());
                destroyInfo.setUsername(RequestContext.get().getUserName());
                try {
                    // Only the string "1" counts as success. Any other return value is stored as
                    // that image's message and marks its result false.
                    String result = NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
                    // 如果结果不等于1，说明影像编码删除失败.
                    if (!"1".equals(result)) {
                        recordErrorInfoInCache(taskId, info.getImageNumber(), result);
                        recordRetryResult(taskId, info.getImageId(), false);
                    } else {
                        recordRetryResult(taskId, info.getImageId(), true);
                    }
                } catch (Exception e) {
                    // A thrown exception is treated like a failed delete: its message goes into
                    // the cache and the result is false. The loop goes on to the next record.
                    log.error("影像编码删除补偿失败,影像编码:" + info.getImageNumber() + ", 用户名:" + info.getCreator()
                            + ", 堆栈:" + e.getMessage());
                    recordErrorInfoInCache(taskId, info.getImageNumber(), e.getMessage());
                    recordRetryResult(taskId, info.getImageId(), false);
                }
                // 记录执行该循环了.
                addExecuteCount(taskId);
            }
        }
    }

    /**
     * 获取当前组的数据集合.
     * @param seq 当前组.
     * @return 数据集合.
     */
    private List<ImageErrorInfo> getCurrIds(final int seq) {
        // Returns the slice from seq * batchCount up to the next batchCount records, stopping at
        // the list end. With 250 records, batchCount 100 and seq 2, it returns indices 200 to 249.
        // A seq past the end gives an empty list, which ends the batch loop.
        List<ImageErrorInfo> ids = new ArrayList<>();
        int begin = seq * this.batchCount;
        int end = begin + this.batchCount;
        for (int i = begin; i < end; i++) {
            if (i >= this.errorInfos.size()) {
                break;
            }
            ids.add(this.errorInfos.get(i));
        }
        return ids;
    }

    /**
     * 增加记录循环了多少次.
     * @param taskId 任务id.
     */
    public static void addExecuteCount(final String taskId/* 任务id */) {
        // The count is kept as a decimal string. An empty value is treated as 0, so the first call
        // stores "1" and later calls read, add one and write back.
        String executeCountKey = buildCacheType(taskId) + "_executeCount";
        String cachedValue = BosImageDistributeSessionCache.get(executeCountKey);
        if (StringUtils.isEmpty(cachedValue)) {
            int count = 0;
            count++;
            BosImageDistributeSessionCache.put(executeCountKey, String.valueOf(count));
        } else {
            int count = Integer.parseInt(cachedValue);
            count++;
            BosImageDistributeSessionCache.put(executeCountKey, String.valueOf(count));
        }
    }

    /**
     * 获取循环了多少次.
     * @param taskId 任务id.
     * @return 执行的循环次数.
     */
    public static int getExecuteCount(final String taskId/* 任务id */) {
        // Reads the same key that addExecuteCount writes and returns 0 when it is empty. The form
        // uses it as the total number of records handled.
        String executeCountKey = buildCacheType(taskId) + "_executeCount";
        String cachedValue = BosImageDistributeSessionCache.get(executeCountKey);
        if (StringUtils.isEmpty(cachedValue)) {
            return 0;
        }
        return Integer.parseInt(cachedValue);
    }

    /**
     * 记录影像编码.
     * @param taskId 任务id.
     * @param imageNo 影像编码.
     * @param msg 错误信息.
     */
    public static void recordErrorInfoInCache(final String taskId, final String imageNo /* 影像编码 */,
                                       String msg) {
        // The messages are a JSON array of strings shaped "imageNo: msg" plus a newline. Each call
        // reads the whole array, appends one entry and writes it back, so each call adds exactly
        // one entry.
        String errorImageNoKey = buildCacheType(taskId) + "_errorImageNo";
        String cachedList = BosImageDistributeSessionCache.get(errorImageNoKey);
        // 提示语达到50个字符时截取前48个字符
        msg = StringUtils.isNotEmpty(msg) && msg.length() >= 50 ? msg.substring(0, 48) : msg;
        if (StringUtils.isEmpty(cachedList)) {
            List<String> list = new LinkedList<>();
            list.add(imageNo + ": " + msg + "\n");
            BosImageDistributeSessionCache.put(errorImageNoKey, JSONObject.toJSONString(list));
        } else {
            List<String> list = JSONObject.parseArray(cachedList, String.class);
            list.add(imageNo + ": " + msg + "\n");
            BosImageDistributeSessionCache.put(errorImageNoKey, JSONObject.toJSONString(list));
        }
    }

    /**
     * 获取重试结果.
     * @param taskId 任务id.
     * @return 重试结果.
     */
    public static Map<String, Boolean> getRetryResultFromCache(final String taskId) {
        // The map is parsed from the JSON that recordRetryResult writes. Callers check for null
        // before using it.
        String cachedKey = buildCacheType(taskId) + "_retryResult";
        String cachedContent = BosImageDistributeSessionCache.get(cachedKey);
        return JSONObject.parseObject(cachedContent, Map.class);
    }

    /**
     * 记录重试结果.
     * @param taskId 任务id.
     * @param imageId 影像id.
     * @param result 重试结果.
     */
    private static void recordRetryResult(String taskId, String imageId, boolean result) {
        // A blank image id is never stored, so doExecute later treats that record as a failure. A
        // later result for the same id replaces the earlier one.
        if (StringUtils.isEmpty(imageId)) {
            return;
        }
        String cachedKey = buildCacheType(taskId) + "_retryResult";
        Map<String, Boolean> map = getRetryResultFromCache(taskId);
        if (map == null) {
            map = new HashMap<>(16);
        }
        map.put(imageId, result);
        String cacheContent = JSONObject.toJSONString(map);
        BosImageDistributeSessionCache.put(cachedKey, cacheContent);
    }

    /**
     * 获取错误影像清单.
     * @param taskId 任务id.
     * @return 错误影像清单.
     */
    public static List<String> getErrorImageNo(final String taskId) {
        // Holds one entry per recordErrorInfoInCache call. The form uses the list size as its
        // failure count and shows the entries as error messages.
        String errorImageNoKey = buildCacheType(taskId) + "_errorImageNo";
        String cachedList = BosImageDistributeSessionCache.get(errorImageNoKey);
        return JSONObject.parseArray(cachedList, String.class);
    }

    /**
     * 设置进度条进度.
     * @param taskId 任务id.
     * @param progress 进度条进度.
     */
    public static void setProgress(String taskId, final int progress/* 进度条进度 */) {
        String progressKey = buildCacheType(taskId) + "_progress";
        BosImageDistributeSessionCache.put(progressKey, String.valueOf(progress));
    }

    /**
     * 设置进度条提示.
     * @param taskId 任务id.
     * @param tip 进度条提示.
     */
    public static void setProgressTip(String taskId, final String tip/* 进度条提示 */) {
        String tipKey = buildCacheType(taskId) + "_tip";
        BosImageDistributeSessionCache.put(tipKey, tip);
    }

    /**
     * 设置任务是否完成.
     * @param taskId 任务id.
     * @param complete 任务是否完成.
     */
    public static void setCompleted(String taskId, final boolean complete) {
        String completeKey = buildCacheType(taskId) + "_complete";
        BosImageDistributeSessionCache.put(completeKey, String.valueOf(complete));
    }

    /**
     * 获取当前批次.
     * @param taskId 任务id.
     * @return 当前批次.
     */
    public static int getBatchSeq(String taskId) {
        String seqKey = buildCacheType(taskId) + "_batchseq";
        String seq = BosImageDistributeSessionCache.get(seqKey);
        // A blank value means batch 0. A non-numeric value makes parseInt throw, which run turns
        // into an interruption.
        return StringUtils.isBlank(seq) ? 0 : Integer.parseInt(seq);
    }

    /**
     * 设置任务是否中断.
     * @param taskId 任务id.
     * @param interruption 任务是否中断.
     */
    public static void setInterruption(String taskId, final boolean interruption) {
        String interruptionKey = buildCacheType(taskId) + "_interruption";
        BosImageDistributeSessionCache.put(interruptionKey, String.valueOf(interruption));
    }

    /**
     * 设置任务是否结束.
     * @param taskId 任务id.
     * @param finish 任务是否结束
     */
    public static void setFinished(String taskId, final boolean finish) {
        String finishKey = buildCacheType(taskId) + "_finish";
        BosImageDistributeSessionCache.put(finishKey, String.valueOf(finish));
    }

    /**
     * 获取缓存key的前缀.
     * @param taskId 任务id.
     * @return 缓存key的前缀
     */
    private static String buildCacheType(final String taskId/* 任务id */) {
        // Every key for a task shares this prefix, so tasks with different ids never overwrite
        // each other's state.
        return "RetryProcess_" + taskId;
    }

    /**
     * 任务是否完成
     * @param taskId 任务id.
     * @return 任务是否完成
     */
    public static boolean isCompleted(final String taskId) {
        String completeKey = buildCacheType(taskId) + "_complete";
        String complete = BosImageDistributeSessionCache.get(completeKey);
        // Only the stored text "true" gives true. A missing or any other value reads as false, and
        // isFinished and isInteruption work the same way.
        return !StringUtils.isBlank(complete) && Boolean.parseBoolean(complete);
    }

    /**
     * 获取任务是否结束标记.
     * @param taskId 任务id.
     * @return 任务是否结束标记.
     */
    public static boolean isFinished(final String taskId) {
        String finishKey = buildCacheType(taskId) + "_finish";
        String finish = BosImageDistributeSessionCache.get(finishKey);
        return !StringUtils.isBlank(finish) && Boolean.parseBoolean(finish);
    }

    /**
     * 获取任务是否中断标记.
     * @param taskId 任务id.
     * @return 任务是否中断标记.
     */
    public static boolean isInteruption(final String taskId) {
        String interruptionKey = buildCacheType(taskId) + "_interruption";
        String interruption = BosImageDistributeSessionCache.get(interruptionKey);
        return !StringUtils.isBlank(interruption) && Boolean.parseBoolean(interruption);
    }


    /**
     * 获取进度条进度.
     * @param taskId 任务id.
     * @return 进度条进度.
     */
    public static int getProgress(String taskId) {
        String progressKey = buildCacheType(taskId) + "_progress";
        String progress = BosImageDistributeSessionCache.get(progressKey);
        // Reads the percent that doExecute stores after each batch, defaulting to 0 before the
        // first batch finishes.
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    /**
     * 获取进度条提示.
     * @param taskId 任务id.
     * @return 进度条提示.
     */
    public static String getProgressTip(String taskId) {
        String tipKey = buildCacheType(taskId) + "_tip";
        return BosImageDistributeSessionCache.get(tipKey);
    }

    /**
     * 清空缓存数据.
     * @param taskId 任务id.
     */
    public static void clearCache(String taskId) {
        // Removes each of the nine suffixes written above. A new cache key added to this class
        // must also be removed here, or it would outlive the task.
        String keyPrefix = buildCacheType(taskId);
        BosImageDistributeSessionCache.remove(keyPrefix + "_executeCount");
        BosImageDistributeSessionCache.remove(keyPrefix + "_errorImageNo");
        BosImageDistributeSessionCache.remove(keyPrefix + "_retryResult");
        BosImageDistributeSessionCache.remove(keyPrefix + "_progress");
        BosImageDistributeSessionCache.remove(keyPrefix + "_tip");
        BosImageDistributeSessionCache.remove(keyPrefix + "_complete");
        BosImageDistributeSessionCache.remove(keyPrefix + "_batchseq");
        BosImageDistributeSessionCache.remove(keyPrefix + "_interruption");
        BosImageDistributeSessionCache.remove(keyPrefix + "_finish");
    }

}
