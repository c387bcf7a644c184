/*
 * Exercises delete-retry on the image error list: ImageErrorInfoListPlugin checks the selected
 * rows, logs each one and opens the bos_imagedel_progress dialog with the rows as JSON, and
 * ProcessingProgressFormPlugin in that dialog starts ImageErrorInfoRetryProcess, follows it
 * through a progress bar and opens the outcome form. The retry skips rows already retried
 * successfully and numbers still in the image map, calls destroyImage for the rest and writes each
 * row's retry count and result. Rows are seeded through error, images through ImageStore.create,
 * and outcomes read from the views, recorded dispatch calls and the rows.
 */
package kd.bos.image.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.image.formplugin.process.ImageErrorInfoRetryProcess;
import kd.bos.image.formplugin.process.ProcessingProgressFormPlugin;
import kd.bos.image.pojo.ImageErrorInfo;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.servers.ImageStore;
import kd.bos.stubs.servers.ImcImageReceiveService;

/** Image error list: delete-retry, its progress dialog and the background retry against the enabled image system (IMC). */
class ImageErrorInfoDelRetryTest {
    /**
     * Message for a row whose retryresult is already "1"; such a row counts as a failure in the
     * outcome.
     */
    private static final String DONE = "该错误记录已经重试成功，不再重试。";
    /**
     * Message for a number that still has a task_billimagemap row; its image is left in place.
     */
    private static final String MAPPED = "该影像编码存在于影像映射维护表，可能是影像编码复用了，不执行删除重试。";
    /**
     * What the image system answers when asked to destroy a number it does not hold, as for F6 and
     * G4, which are never created in ImageStore.
     */
    private static final String REFUSED = "发票云未知错误：{\"errcode\":\"1001\",\"description\":\"单据不存在\"}";

    /**
     * Primary key of the seeded user, stored as creator on every error row; the dialog parameter
     * carries it resolved to the name 张三.
     */
    private Object creator;

    @BeforeEach
    void setUp() {
        for (String table : new String[]{"t_bas_imageerrorinfo", "t_task_billimagemap", "t_bas_imageconfig", "t_sec_user"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        ImageStore.clear();
        save("bas_imageconfig", "number", "IMC", "simplename", "星瀚发票云", "enable", "A");
        // Drops cached enable flags so the IMC row saved just above is read fresh.
        BosImageDistributeSessionCache.remove("enableImgSys");
        BosImageDistributeSessionCache.remove("hasEnableImgSys");
        creator = save("bos_user", "number", "zhangsan", "name", "张三").getPkValue();
    }

    @Test
    void delRetryChecksTheSelectionThenLogsAndOpensTheProgressDialog() {
        error("E1", "1", "0");
        error("E2", "1", "0");
        error("E3", "0", "0");
        save("task_billimagemap", "billid", "9", "imagenumber", "E2");
        ImageErrorInfoListPlugin plugin = new ImageErrorInfoListPlugin();
        ListView list = openList(plugin);

        delretry(plugin, list);
        // With nothing selected the plugin stops at a tip and asks no confirmation.
        assertEquals(Collections.singletonList("tip:请选择一项"), list.getNotifications());

        ((BillList) list.getControl("billlistap")).selectRows(1, 2);
        delretry(plugin, list);
        assertEquals("IMC", list.getPageCache().get("imageSysNumber"));
        assertEquals(Collections.singletonList("是否确认执行删除重试"), list.getConfirms());
        // The confirm comes before the operation check; E3's operation "0" then fails it, and no
        // form opens.
        list.answerConfirm(MessageBoxResult.Yes);
        // Index 1 because the first tip from the empty selection is still in the list.
        assertEquals("tip:所选数据操作必须都是删除", list.getNotifications().get(1));
        assertTrue(list.getShownForms().isEmpty());

        // Counted before so only the two entries written for E1 and E2 are compared.
        int logs = LogServiceHelper.getLogs().size();
        FormShowParameter progress = selectAndConfirm(plugin, list, 0, 1);
        List<AppLogInfo> added = LogServiceHelper.getLogs().subList(logs, LogServiceHelper.getLogs().size());
        assertEquals(2, added.size());
        assertEquals("18XSXYEL8//U", added.get(0).getBizAppID());
        assertEquals("bas_imageerrorinfo", added.get(0).getBizObjID());
        assertEquals("删除重试", added.get(0).getOpName());
        assertEquals("影像编码E1，删除重试", added.get(0).getOpDescription());
        assertEquals("bos_imagedel_progress", progress.getFormId());
        // Batch size passed to the dialog; the retry test uses the same 5 when it builds the
        // process itself.
        assertEquals(5, progress.getCustomParam("batchcount"));
        List<ImageErrorInfo> infos = JSONObject.parseArray((String) progress.getCustomParam("errorInfos"), ImageErrorInfo.class);
        assertEquals(Arrays.asList("E1", "E2"), Arrays.asList(infos.get(0).getImageNumber(), infos.get(1).getImageNumber()));
        assertEquals("张三", infos.get(0).getCreator());
        assertEquals("ID-E1", infos.get(0).getImageId());
        // E2 is listed because setUp of this test saved a task_billimagemap row for it.
        assertEquals("[\"E2\"]", progress.getCustomParam("existedImageNumber"));
    }

    @Test
    void progressDialogStartsTheRetryShowsItsProgressAndOpensTheOutcome() throws Exception {
        // F1 is already done; F2 to F5 exist in the image system; F6 does not, so its destroy is
        // refused.
        error("F1", "1", "1");
        for (String number : new String[]{"F2", "F3", "F4", "F5"}) {
            error(number, "1", "0");
            ImageStore.create(number);
        }
        error("F6", "1", "0");
        HeldImc imc = new HeldImc();
        // Replaces the image system's receive service for this test only; the finally block puts
        // the plain one back so later tests are not held.
        DispatchServiceHelper.register("imc", "bds", "ImageReceiveService", imc);
        try {
            ImageErrorInfoListPlugin listPlugin = new ImageErrorInfoListPlugin();
            FormShowParameter parameter = selectAndConfirm(listPlugin, openList(listPlugin), 0, 1, 2, 3, 4, 5);
            ProgressBar bar = new ProgressBar("progressbarap");
            Label tip = new Label("lblprogress");
            FormView dialog = new FormView(parameter, bar, tip);
            ProcessingProgressFormPlugin plugin = new ProcessingProgressFormPlugin();
            dialog.addPlugin(plugin);
            plugin.initialize();
            plugin.registerListener(new EventObject(dialog));
            plugin.afterBindData(new EventObject(dialog));
            assertTrue(bar.isStarted());
            assertEquals("待处理的数据比较多，正在分批...", tip.getText());

            bar.tick();
            // After the first tick the dialog has started the task and keeps its ID in the page
            // cache.
            assertNotNull(dialog.getPageCache().get("taskid"));
            // the second batch waits in the image system: ticks show the first batch's progress
            long until = System.currentTimeMillis() + 10000;
            // the retry sets the progress, then the tip: wait for the tip, then a tick reads both
            while (!tip.getText().startsWith("操作分批处理中") && System.currentTimeMillis() < until) {
                Thread.sleep(20);
                bar.tick();
            }
            // With batches of 5, the first batch is F1 to F5 while F6 waits in HeldImc: 5 of 6
            // done, 5 × 100 / 6 = 83.3, shown as 83.
            assertEquals(83, bar.tick());
            assertEquals("操作分批处理中，每批5张，已完成 5/6张", tip.getText());
            assertTrue(dialog.getShownForms().isEmpty());

            // Lets F6's destroy go on, so the second batch can finish and the outcome form open.
            imc.release.countDown();
            while (dialog.getShownForms().isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(20);
                bar.tick();
            }
            assertFalse(bar.isStarted());
            FormShowParameter result = dialog.getShownForms().get(0);
            assertEquals("bos_operationresult", result.getFormId());
            assertFalse(result.isShowTitle());
            // F2 to F5 were destroyed; F1 (already done) and F6 (refused) are the two failures.
            assertEquals("成功补偿4条，失败2条", result.getCustomParam("title"));
            @SuppressWarnings("unchecked")
            List<String> errors = (List<String>) result.getCustomParam("errorMsg");
            assertEquals(2, errors.size());
            assertEquals("F1: " + DONE + "\n", errors.get(0));
            assertEquals("F6: " + REFUSED + "\n", errors.get(1));
            // The rows' retry counts may trail the outcome form, so this polls until five rows,
            // all but F1, show 1.
            waitForRetryCounts(5, until);

            // Closing the outcome form also closes the progress dialog.
            new FormView(result).close();
            assertTrue(dialog.isClosed());
        } finally {
            DispatchServiceHelper.register("imc", "bds", "ImageReceiveService", new ImcImageReceiveService());
        }
    }

    @Test
    void retrySkipsDoneAndMappedNumbersDestroysTheOthersAndRecordsTheOutcome() {
        error("G1", "1", "1");
        error("G2", "1", "0");
        error("G3", "1", "0");
        error("G4", "1", "0");
        save("task_billimagemap", "billid", "9", "imagenumber", "G2");
        ImageStore.create("G2");
        ImageStore.create("G3");
        ImageErrorInfoListPlugin listPlugin = new ImageErrorInfoListPlugin();
        FormShowParameter parameter = selectAndConfirm(listPlugin, openList(listPlugin), 0, 1, 2, 3);
        int calls = DispatchServiceHelper.getCalls().size();
        // The process keeps its progress under this task ID in a shared cache, which clearCache
        // removes at the end.
        String taskId = DBServiceHelper.genStringId();
        // run on the test thread makes the retry finish before the assertions, with no polling.
        new ImageErrorInfoRetryProcess(taskId, 5,
                JSONObject.parseArray((String) parameter.getCustomParam("errorInfos"), ImageErrorInfo.class),
                JSONObject.parseArray((String) parameter.getCustomParam("existedImageNumber"), String.class)).run();

        assertTrue(ImageErrorInfoRetryProcess.isCompleted(taskId));
        // Counts all four rows handled, skipped ones included.
        assertEquals(4, ImageErrorInfoRetryProcess.getExecuteCount(taskId));
        List<String> errors = ImageErrorInfoRetryProcess.getErrorImageNo(taskId);
        assertEquals("G1: " + DONE + "\n", errors.get(0));
        assertEquals("G2: " + MAPPED + "\n", errors.get(1));
        assertEquals("G4: " + REFUSED + "\n", errors.get(2));
        // G2 is skipped as mapped, so its image stays even though the image system holds it.
        assertNotNull(ImageStore.get("G2"));
        assertNull(ImageStore.get("G3"));
        // The first dispatch after the retry started is the destroy call: index 3 holds the method
        // name and index 4 the argument array.
        Object[] destroy = DispatchServiceHelper.getCalls().get(calls);
        assertEquals("destroyImage", destroy[3]);
        assertEquals("手动重试删除影像编码", ((Map<?, ?>) ((Object[]) destroy[4])[0]).get("deleteReason"));
        // a row retried successfully before keeps its count and result; every other row counts one more retry;
        // only a destroyed number counts as success
        for (DynamicObject row : QueryServiceHelper.query("bas_imageerrorinfo", "imagenumber,retrycount,retryresult", null)) {
            boolean done = "G1".equals(row.getString("imagenumber"));
            assertEquals(done ? 0 : 1, row.getInt("retrycount"));
            // The image number is the failure message, naming the row that broke.
            assertEquals(done || "G3".equals(row.getString("imagenumber")) ? "1" : "0", row.getString("retryresult"), row.getString("imagenumber"));
        }
        ImageErrorInfoRetryProcess.clearCache(taskId);
    }

    /** The IMC replacement, holding the destroy of F6 until the test lets it go. */
    public static class HeldImc extends ImcImageReceiveService {
        /**
         * One countDown releases the single held call.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Map<String, Object> destroyImage(Map<String, Object> param) {
            try {
                // Only F6 is held, and for at most 10 seconds, so a test that never releases still
                // ends.
                if ("F6".equals(param.get("scanBillNo"))) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag the wait cleared, then destroys anyway.
                Thread.currentThread().interrupt();
            }
            return super.destroyImage(param);
        }
    }

    /**
     * Polls every 20 ms until enough rows show retrycount 1 or the deadline passes; the caller's
     * assertions then decide.
     */
    private static void waitForRetryCounts(int rows, long until) throws InterruptedException {
        while (QueryServiceHelper.query("bas_imageerrorinfo", "id", new QFilter[]{new QFilter("retrycount", "=", 1)}).size() < rows
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    private static void delretry(ImageErrorInfoListPlugin plugin, ListView list) {
        // Runs the list plugin as it runs after the list's delretry operation.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(list, "delretry", null));
    }

    /** Selects the rows, runs delretry, answers Yes: the progress dialog's parameter. */
    private static FormShowParameter selectAndConfirm(ImageErrorInfoListPlugin plugin, ListView list, int... rows) {
        ((BillList) list.getControl("billlistap")).selectRows(rows);
        delretry(plugin, list);
        list.answerConfirm(MessageBoxResult.Yes);
        // The last shown form is the one this call opened, since earlier calls on the same list
        // leave theirs in the list.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private static ListView openList(ImageErrorInfoListPlugin plugin) {
        ListView view = new ListView(new FormShowParameter(), "bas_imageerrorinfo");
        ((BillList) view.getControl("billlistap")).setOrderBy("imagenumber");
        view.addPlugin(plugin);
        plugin.initialize();
        return view;
    }

    /**
     * Operation "1" passes the all-delete check and "0" fails it; retryresult "1" marks a row as
     * already retried successfully.
     */
    private void error(String number, String operation, String retryResult) {
        save("bas_imageerrorinfo", "imagenumber", number, "operation", operation, "retryresult", retryResult,
                "imageid", "ID-" + number, "retrycount", 0, "creator", creator);
    }

    /**
     * Values come in key-value pairs, so an odd count throws on the missing value; Object values
     * let ints and primary keys through.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
