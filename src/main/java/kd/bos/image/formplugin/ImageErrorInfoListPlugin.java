/*
 * Lets a user retry failed image deletions from the image error list. The toolbar's delretry
 * operation checks that rows are selected, caches the enabled image system number in the page
 * cache and asks for confirmation. The work happens only in confirmCallBack, which the callback id
 * "imageerror_confirm" links to the prompt. There it reloads the selected records, rejects the
 * batch unless every one is a delete, writes one operation log per record and opens a modal
 * progress form with the records and their mapped image numbers as parameters.
 */
package kd.bos.image.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.image.pojo.ImageErrorInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * @description 云影像异常列表
 */
public class ImageErrorInfoListPlugin extends AbstractListPlugin implements ClickListener {

    /**
     * Used both as the entity queried for retry data and as the business object id on each log
     * record.
     */
    private static final String TABLE_BAS_IMAGEERROR = "bas_imageerrorinfo";
    /**
     * Business application id stamped on every operation log record written by saveOperationLog.
     */
    private static final String APP_ID = "18XSXYEL8//U";
    /**
     * toImageErrorInfo reads exactly these keys, so a field added here must also be read there;
     * creator.name is taken from the referenced creator.
     */
    private static final String FIELDS = "id, imagenumber, creator.name, createtime, operation, retrycount, retryresult, imageid";
    /**
     * Passed unchanged to the progress form as its batchcount parameter.
     */
    private static final int BATCH_COUNT = 5;
    private static final String PROGRESS_FORMID = "bos_imagedel_progress";

    @Override
    public void initialize() {
        super.initialize();
        // Subscribes this plugin to item clicks on the toolbar with key toolbarap.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the delretry key is handled; every other operation passes through untouched.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 删除重试
        if ("delretry".equals(operateKey)) {
            delretry();
        }
    }

    private void delretry() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // With nothing selected, only a tip is shown and no confirmation is raised.
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一项", "ImageErrorInfoListPlugin_4", "bos-image-formplugin"));
        } else {
            // 获取启用的云影像系统编码并缓存
            ImageSysInfo enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            // Stored under imageSysNumber so later requests on the same page can read it without
            // querying again.
            this.getPageCache().put("imageSysNumber", enableImageSysInfo.getNumber());
            // 弹出确认框，是否确认执行删除重试
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("imageerror_confirm", this);
            // The callback id must match the string tested in confirmCallBack, or the answer is
            // ignored.
            this.getView().showConfirm(ResManager.loadKDString("是否确认执行删除重试", "ImageErrorInfoListPlugin_1", "bos-image-formplugin"), MessageBoxOptions.OKCancel, callBackListener);
        }
    }


    /**
     * 获取删除重试影像信息
     *
     * @param selectedRows 选择的单据
     * @return 重试影像数据
     */
    private DynamicObjectCollection getRetryData(ListSelectedRowCollection selectedRows) {
        // Only the selected rows are loaded, because the filter is an id "in" query on their
        // primary keys.
        Object[] pkValues = selectedRows.getPrimaryKeyValues();
        return QueryServiceHelper.query(this.getClass().getName() + ".query", TABLE_BAS_IMAGEERROR, FIELDS, new QFilter[]{new QFilter("id", "in", pkValues)}, null);
    }

    /**
     * 将所有影像数据转换为ImageErrorInfo
     *
     * @param dynamicObjects 影像错误数据
     */
    private List<ImageErrorInfo> toImageErrorInfo(DynamicObjectCollection dynamicObjects) {
        // Each queried row becomes one ImageErrorInfo, in the order the query returned them.
        List<ImageErrorInfo> infoList = new LinkedList<>();
        ImageErrorInfo info;
        for (DynamicObject e : dynamicObjects) {
            info = new ImageErrorInfo();
            info.setId(e.getLong("id"));
            info.setImageNumber(e.getString("imagenumber"));
            info.setCreator(e.getString("creator.name"));
            info.setCreatetime(e.getDate("createtime"));
            info.setOperation(e.getString("operation"));
            info.setRetrycount(e.getInt("retrycount"));
            info.setRetryresult(e.getString("retryresult"));
            info.setImageId(e.getString("imageid"));
            infoList.add(info);
        }
        return infoList;
    }


    /**
     * 删除重试操作日志
     *
     * @param imageErrorInfoList 删除重试影像数据
     */
    private void saveOperationLog(List<ImageErrorInfo> imageErrorInfoList) {
        // One log record per image is built, and all are written in a single batch call.
        List<AppLogInfo> appLogInfos = new LinkedList<>();
        AppLogInfo appLogInfo;
        for (ImageErrorInfo info : imageErrorInfoList) {
            appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID(APP_ID);
            appLogInfo.setBizObjID(TABLE_BAS_IMAGEERROR);
            appLogInfo.setOpName(ResManager.loadKDString("删除重试", "ImageErrorInfoListPlugin_2", "bos-image-formplugin"));
            // The image number fills the %s in the localized text, so image number A1 gives a
            // description naming A1.
            appLogInfo.setOpDescription(String.format(ResManager.loadKDString("影像编码%s，删除重试", "ImageErrorInfoListPlugin_3", "bos-image-formplugin"), info.getImageNumber()));
            appLogInfos.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(appLogInfos);
    }


    /**
     * 判断选择的数据（影像数据）操作是否全为删除
     *
     * @param dynamicObjects 重试数据
     * @return 操作是否全为删除
     */
    private boolean operationAllDel(DynamicObjectCollection dynamicObjects) {
        // Stops at the first row whose operation is not the delete value; an empty collection
        // returns true.
        for (DynamicObject e : dynamicObjects) {
            // 影像操作必须是删除
            if (!ImageOperaionEnum.DELETE.getValue().equals(e.getString("operation"))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("imageerror_confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only a Yes result continues; any other answer leaves the data and logs unchanged.
            if (MessageBoxResult.Yes == result) {
                // 选择的错误影像数据
                ListView listView = (ListView) messageBoxClosedEvent.getSource();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                // 重试数据
                DynamicObjectCollection retryData = this.getRetryData(selectedRows);
                // 是否都是删除
                boolean delAll = this.operationAllDel(retryData);
                // A single non-delete row rejects the whole batch, so nothing is logged and no
                // progress form opens.
                if (!delAll) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选数据操作必须都是删除", "ImageErrorInfoListPlugin_0", "bos-image-formplugin"));
                } else {
                    // 将所有删除重试数据转为ImageErrorInfo
                    List<ImageErrorInfo> imageErrorInfoList = this.toImageErrorInfo(retryData);
                    // 保存删除重试运维日志
                    this.saveOperationLog(imageErrorInfoList);
                    //  所选的影像编码
                    String infoStr = JSONObject.toJSONString(imageErrorInfoList);
                    // Collects the image numbers of the records being retried, to check which
                    // already have a bill image mapping.
                    List<String> imageNumbers = imageErrorInfoList.stream().map(ImageErrorInfo::getImageNumber).collect(Collectors.toList());
                    DynamicObjectCollection imageNumberCollection = QueryServiceHelper.query("task_billimagemap", "imagenumber", new QFilter[]{new QFilter("imagenumber", "in", imageNumbers)});
                    // Numbers found in task_billimagemap; a number mapped by several rows appears
                    // once per row.
                    List<String> imageNumberList = imageNumberCollection.stream().map(dynamicObject -> dynamicObject.getString("imagenumber")).collect(Collectors.toList());
                    FormShowParameter parameters = new FormShowParameter();
                    //打开方式为模态
                    parameters.getOpenStyle().setShowType(ShowType.Modal);
                    // 进度条页面
                    parameters.setFormId(PROGRESS_FORMID);
                    // Every parameter is either a plain number or a JSON string, such as the
                    // serialized ImageErrorInfo list in errorInfos.
                    parameters.setCustomParam("batchcount", BATCH_COUNT);
                    parameters.setCustomParam("errorInfos", infoStr);
                    // 已存在单据影像关联的影像编码
                    parameters.setCustomParam("existedImageNumber", JSONObject.toJSONString(imageNumberList));
                    // Opens the modal progress form, which receives the records and the already
                    // mapped image numbers through these parameters.
                    this.getView().showForm(parameters);
                }

            }

        }
    }
}
