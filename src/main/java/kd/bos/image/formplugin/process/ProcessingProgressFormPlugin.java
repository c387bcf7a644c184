/*
 * Form plugin that runs the image-number deletion retry in the background and polls its state
 * through a progress bar. afterBindData reads the form parameters and starts the bar. The first
 * onProgress tick without a task id creates one, starts ImageErrorInfoRetryProcess on a two-thread
 * pool and keeps the id in the page cache. Later ticks read the cached flags in a fixed order to
 * show the result dialog, an error, or the current progress. Closing the result dialog closes this
 * form through closedCallBack.
 */
package kd.bos.image.formplugin.process;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.image.pojo.ImageErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * <h1>进度条</h1>
 */
public class ProcessingProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /** 每批次数量. */
    private int batchCount;
    /** 所有的错误记录. */
    private List<ImageErrorInfo> errorInfos;
    /** 已存在的影像编码清单. */
    private List<String> existImageNumberList;

    /** 线程池. */
    private static final ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("ImageRetryPool", 2);

    /** 日志对象. */
    private static final Log log = LogFactory.getLog(ProcessingProgressFormPlugin.class);

    /**
     * Registering on the "progressbarap" bar is what makes the framework call onProgress on each
     * tick.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 初始化参数.
        initFormParameter(parameter);
        start();
    }

    /**
     * 初始化参数.
     * @param parameter 表单参数.
     */
    private void initFormParameter(final FormShowParameter parameter) {
        // 获取批处理数量.
        this.batchCount = getBatchCount(parameter);
        // 获取影像表单参数(错误记录).
        this.errorInfos = getImageErrorInfos(parameter);
        // 已存在的影像编码清单.
        this.existImageNumberList = getExistImageNumberList(parameter);
    }

    @Override
    public void onProgress(final ProgressEvent event) {
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            // The fields are read again from the show parameters before the worker is built, so
            // the worker always gets the values the form was opened with.
            taskId = DBServiceHelper.genStringId();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // 初始化参数.
            initFormParameter(parameter);
            // 执行删除影像编码补偿的业务操作.
            ImageErrorInfoRetryProcess executer =
                    new ImageErrorInfoRetryProcess(taskId, this.batchCount, this.errorInfos/* 所有的错误记录 */,
                            this.existImageNumberList/* 已经存在的影像编码 */);
            threadPool.execute(executer);
            setTaskId(taskId);
        } else {
            // The order of checks matters. run sets finish after complete or interruption, so
            // several flags can be true together. Completed is checked first so the result dialog
            // is shown, and interruption is checked before finished so a failed run shows an error
            // instead of just closing.
            boolean completed = ImageErrorInfoRetryProcess.isCompleted(taskId);
            boolean finished = ImageErrorInfoRetryProcess.isFinished(taskId);
            boolean isInteruption = ImageErrorInfoRetryProcess.isInteruption(taskId);
            ProgressBar bar = this.getControl("progressbarap");
            if (completed) {
                bar.stop();
                // 重试的错误记录.
                List<String> imageNos = ImageErrorInfoRetryProcess.getErrorImageNo(taskId);
                // 重试失败次数（成功次数为 总次数 - 失败次数）.
                int errorCount = imageNos == null ? 0 : imageNos.size();
                // 执行循环了多少次.
                int count = ImageErrorInfoRetryProcess.getExecuteCount(taskId);
                // The success number is the loop count minus the message count. For 10 handled
                // records with 3 messages, the title reads 7 succeeded and 3 failed. Skipped
                // records add a message, so they count as failures.
                log.info("count = " + count + "; errorCount = " + errorCount);

                FormShowParameter parameters = new FormShowParameter();
                // 弹出页面的方式为模态.
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("bos_operationresult");
                parameters.setShowTitle(false);
                parameters.setCustomParam("title", String.format(ResManager
                        .loadKDString("成功补偿%1$s条，失败%2$s条", "ProcessingProgressFormPlugin_0", "bos-image-formplugin"),
                        count - errorCount/* 成功次数 */, errorCount/* 错误次数 */));
                parameters.setCustomParam("errorMsg",
                        imageNos == null ? new ArrayList<String>() : imageNos);
                CloseCallBack close = new CloseCallBack(this, "errorRetry");
                parameters.setCloseCallBack(close);
                // The cache is cleared only after the messages and counts have been read into
                // locals. Later ticks then find no flags for this task.
                ImageErrorInfoRetryProcess.clearCache(taskId);
                this.getView().showForm(parameters);
            } else if (isInteruption) {
                // 清空缓存.
                ImageErrorInfoRetryProcess.clearCache(taskId);
                this.getView().showErrorNotification(ResManager.loadKDString("批量审批失败，详情请联系管理员",
                        "ProcessingProgressFormPlugin_1", "bos-image-formplugin"));
                this.getView().close();
                bar.stop();
            } else if (finished) {
                // 清空缓存.
                ImageErrorInfoRetryProcess.clearCache(taskId);
                this.getView().close();
                bar.stop();
            } else {
                // None of the flags is set yet, so the bar takes the cached percent and the label
                // shows the latest batch tip.
                int progress = ImageErrorInfoRetryProcess.getProgress(taskId);
                String tip = ImageErrorInfoRetryProcess.getProgressTip(taskId);
                event.setProgress(progress);
                if (StringUtils.isNotBlank(tip)) {
                    setProgressTip(tip);
                }
            }
        }
    }

    /**
     * 获取任务id.
     *
     * @return 任务id.
     */
    private String getTaskId() {
        // The page cache keeps the task id between polling requests. A blank value marks the first
        // tick, which starts the worker.
        return this.getPageCache().get("taskid");
    }

    /**
     * 设置任务id.
     *
     * @param taskId 任务id.
     */
    private void setTaskId(final String taskId) {
        this.getPageCache().put("taskid", taskId);
        log.info("获取任务id:" + taskId);
    }

    private void start() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
        String tip = ResManager.loadKDString("待处理的数据比较多，正在分批...",
                "ProcessingProgressFormPlugin_2", "bos-image-formplugin");
        setProgressTip(tip);
    }

    /**
     * 获取影像表单参数.
     * @param parameter 影像表单参数.
     * @return 影像表单参数.
     */
    private List<ImageErrorInfo> getImageErrorInfos(final FormShowParameter parameter) {
        String json = (String) parameter.getCustomParam("errorInfos");
        return JSONObject.parseArray(json, ImageErrorInfo.class);
    }

    /**
     * 已存在的影像映射集合.
     * @param parameter 表单参数.
     * @return 已存在的影像映射集合.
     */
    private List<String> getExistImageNumberList(final FormShowParameter parameter) {
        String json = (String) parameter.getCustomParam("existedImageNumber");
        return JSONObject.parseArray(json, String.class);
    }

    /**
     * 获取批处理数量.
     *
     * @param parameter 表单参数.
     * @return 批处理数量.
     */
    private int getBatchCount(FormShowParameter parameter) {
        // The "batchcount" parameter must be an Integer. If it is missing, unboxing the null
        // throws a NullPointerException.
        return (Integer) parameter.getCustomParam("batchcount");
    }

    private void setProgressTip(final String tip) {
        Label lblTip = this.getControl("lblprogress");
        lblTip.setText(tip);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The result dialog was opened with the "errorRetry" action, so closing it also closes
        // this progress form.
        if ("errorRetry".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
    }
}
