package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.util.BillImageFacade;
import kd.bos.imageplatform.util.TaskInterUtils;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.stubs.servers.ImageStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Issue 5's jobs: the image system's callbacks, view, rescan, delete, discard and the rest, with IMC enabled. */
class ImageServiceFlowsTest {
    /**
     * Obtained through ServiceFactory, so the registered implementation is exercised.
     */
    private final ImageService service = (ImageService) ServiceFactory.getService(ImageService.class);
    private DynamicObject org;
    private DynamicObject user;
    private DynamicObject billType;

    @BeforeEach
    void setUp() {
        // Wiping these tables keeps records, queues and rules from earlier tests from matching.
        for (String table : new String[]{"t_task_billimagemap", "t_task_imagequeue", "t_task_invoice", "t_bas_imageconfig", "t_bas_imageerrorinfo",
                "t_bas_imagestrategy", "t_bas_imastrategyorg", "t_bas_imastrategybill",
                "t_bas_rescanremind", "t_bas_rescanremind_org", "t_bas_rescanremind_bill", "t_bas_rescanremind_channel",
                "t_tk_task", "t_tk_statechange", "t_wf_task", "t_meta_formdesign", "t_org_org", "t_sec_user"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        ImageStore.clear();
        ImageServiceJobsTest.enableImc();
        org = save("bos_org", "number", "100", "name", "华东公司");
        user = save("bos_user", "number", "zhangsan", "username", "zhangsan", "name", "张三");
        // Operations are attributed to zhangsan. signOut restores user "1" afterwards.
        RequestContext.get().setUserId(user.getString("id"));
        billType = save("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单");
    }

    @Test
    void imageReadySavesTheScanQueuesAndPushesTheWorkflow() {
        // IMG-1 is waiting ("0") and carries the workflow task id that the callback completes.
        DynamicObject waiting = record("IMG-1", "0");
        waiting.set("wfprocessingid", "7001");
        SaveServiceHelper.save(new DynamicObject[]{waiting});
        record("IMG-2", "3");
        save("wf_task", "businesskey", "B-IMG-1", "category", "SSCImageUploadNew");
        save("wf_task", "businesskey", "B-IMG-1", "category", "SSCImageUploadNew");
        // An existing failed queue row for IMG-2 is set to "retry" rather than duplicated. The
        // total of 2 rows means IMG-1 gained exactly one.
        DynamicObject queued = save("task_imagequeue", "billid", "B-IMG-2", "imagenumber", "IMG-2", "state", "fail");
        // Both counts are taken before the callback, so only what it adds is checked.
        int messages = MQFactory.get().getMessages("fi", "kd.bos.imageplatform.service.status_update").size();
        int calls = DispatchServiceHelper.getCalls().size();

        // The scan user id has junk after it. The stored scanuserid is only the user id, so the
        // suffix is dropped.
        assertTrue(callback("imageReady", "<ImageList><Image imageNo=\"IMG-1\" scanUserID=\"" + user.getString("id")
                + "((()))x\" scanClientIP=\"127.0.0.1\" pageCount=\"3\"/><Image imageNo=\"IMG-2\" scanUserID=\"9\"/></ImageList>"));
        DynamicObject row = load("IMG-1");
        assertEquals("2", row.getString("imagestate"));
        assertEquals(user.getString("id"), row.getString("scanuserid"));
        assertEquals("127.0.0.1", row.getString("scanclientip"));
        assertEquals(3, row.getInt("pagecount"));
        // IMG-2 was rejected ("3"), so its arrival is recorded as rescanned, "4".
        assertEquals("4", load("IMG-2").getString("imagestate"));
        assertEquals(2, QueryServiceHelper.query("task_imagequeue", "id", null).size());
        assertEquals("retry", QueryServiceHelper.queryOne("task_imagequeue", "state", new QFilter[]{new QFilter("id", "=", queued.getLong("id"))}).getString("state"));
        assertTrue(DispatchServiceHelper.getCalls().subList(calls, DispatchServiceHelper.getCalls().size()).stream()
                .anyMatch(c -> "ITaskService".equals(c[2]) && "uploadImage".equals(c[3])));
        assertEquals(messages + 2, MQFactory.get().getMessages("fi", "kd.bos.imageplatform.service.status_update").size());
        Object[] completed = WorkflowServiceHelper.getCompletedTasks().get(WorkflowServiceHelper.getCompletedTasks().size() - 1);
        // The completed task carries the wfprocessingid as a long, the current user and "Consent".
        assertEquals(Arrays.asList(7001L, user.getLong("id"), "Consent"), Arrays.asList(completed).subList(0, 3));

        // A single unknown image number makes the whole callback return false.
        assertFalse(callback("imageReady", "<ImageList><Image imageNo=\"IMG-1\"/><Image imageNo=\"NONE\"/></ImageList>"));
    }

    @Test
    void updateImageStateSavesEachStateAndResetsRescannedTasks() {
        record("IMG-1", "0");
        record("IMG-2", "2");
        // State "3" arriving resets this bill's task from "7" to "2" and records one state change.
        DynamicObject task = save("task_task", "billid", "B-IMG-2", "state", "7");
        assertTrue(callback("updateImageState", "<ImageList><Image imageNo=\"IMG-1\" state=\"2\" scanUserID=\"9\"/>"
                + "<Image imageNo=\"IMG-2\" state=\"3\" message=\"模糊\"/></ImageList>"));
        assertEquals("2", load("IMG-1").getString("imagestate"));
        assertEquals("3", load("IMG-2").getString("imagestate"));
        // State "2" queues IMG-1 exactly once.
        assertEquals(1, QueryServiceHelper.query("task_imagequeue", "id", new QFilter[]{new QFilter("imagenumber", "=", "IMG-1")}).size());
        assertEquals("2", QueryServiceHelper.queryOne("task_task", "state", new QFilter[]{new QFilter("id", "=", task.getLong("id"))}).getString("state"));
        assertEquals(1, QueryServiceHelper.query("task_statechange", "id", null).size());

        // A direct call answers per image: status 1 when known, 0 when unknown. An unknown number
        // does not stop the images after it, so IMG-2 still becomes "0".
        String xml = new ImageServiceImpl().updateImageState("<ImageList><Image imageNo=\"IMG-1\" state=\"4\"/><Image imageNo=\"NONE\" state=\"2\"/>"
                + "<Image imageNo=\"IMG-2\" state=\"0\"/></ImageList>");
        assertTrue(xml.contains("imageNo=\"IMG-1\" status=\"1\"") && xml.contains("imageNo=\"NONE\" status=\"0\""), xml);
        assertTrue(xml.contains("imageNo=\"IMG-2\" status=\"1\""), xml);
        assertEquals("0", load("IMG-2").getString("imagestate"));
    }

    @Test
    void addnewMapInfoAddsOrUpdatesByBill() {
        // Records are keyed by bill id. The second call with the same billid updates the one row's
        // number and state.
        Map<String, Object> map = new HashMap<>();
        map.put("operation", "addnewMapInfo");
        map.put("billid", "B-9");
        map.put("imagenumber", "EAS-1");
        map.put("imagestate", "0");
        map.put("creator", user.getLong("id"));
        assertTrue(service.invokeSynBillImageMap(new HashMap<>(map)));
        assertEquals("B-9", load("EAS-1").getString("billid"));
        map.put("imagenumber", "EAS-2");
        map.put("imagestate", "2");
        assertTrue(service.invokeSynBillImageMap(new HashMap<>(map)));
        assertEquals("2", load("EAS-2").getString("imagestate"));
        assertEquals(1, QueryServiceHelper.query("task_billimagemap", "id", null).size());

        // the facade updates the record of the image number in place
        record("IMG-1", "0");
        map.put("billid", "B-IMG-1");
        map.put("imagenumber", "IMG-1");
        new BillImageFacade().addnewMapInfo(new HashMap<>(map));
        assertEquals(2, QueryServiceHelper.query("task_billimagemap", "id", null).size());
        DynamicObject row = QueryServiceHelper.queryOne("task_billimagemap", "imagestate,billnumber", new QFilter[]{new QFilter("imagenumber", "=", "IMG-1")});
        // Only the state changes. The bill number already on the row is kept.
        assertEquals(Arrays.asList("2", "BX-IMG-1"), Arrays.asList(row.getString("imagestate"), row.getString("billnumber")));
    }

    @Test
    void updaTaskToNormalPutsTheTaskBackToUploadingAndRecordsWhoseTaskItIs() {
        DynamicObject task = save("task_task", "billid", "B-1", "state", "4");
        DynamicObject taskType = save("task_tasktype", "number", "T1");
        DynamicObject taskBill = save("task_taskbill", "number", "er_dailyreimbursebill");
        task.set("personid", user);
        task.set("tasktypeid", taskType);
        task.set("billtype", taskBill);
        SaveServiceHelper.save(new DynamicObject[]{task});
        // State "4" goes back to "7". The state change stores the task's person, task type and
        // bill as ids.
        assertTrue(new TaskInterUtils().updaTaskToNormal(Arrays.asList(task.getLong("id")), "重传"));
        assertEquals("7", QueryServiceHelper.queryOne("task_task", "state", new QFilter[]{new QFilter("id", "=", task.getLong("id"))}).getString("state"));
        DynamicObject change = QueryServiceHelper.queryOne("task_statechange", "operatorid,tasktype,billtype,newjobstate", null);
        assertEquals(Arrays.asList(user.getString("id"), taskType.getString("id"), taskBill.getString("id"), "7"), Arrays.asList(change.getString("operatorid"),
                change.getString("tasktype"), change.getString("billtype"), change.getString("newjobstate")));
    }

    @Test
    void viewPhotoGivesTheImageSystemsUrlOrTheReason() {
        // Only a ready image ("2") gives a URL. A waiting image or an unknown number gives null.
        record("IMG-1", "2");
        record("IMG-0", "0");
        record("IMG-5", "5");
        assertTrue(service.viewPhoto("IMG-1", user.getString("id"), "张三").endsWith("/imgsys/bill/pc/view?scanBillNo=IMG-1"));
        assertNull(service.viewPhoto("IMG-0", user.getString("id"), "张三"));
        assertNull(service.viewPhoto("NONE", user.getString("id"), "张三"));

        // Looking up by bill gives a message instead: no record, discarded ("5") or not yet
        // uploaded ("0").
        assertTrue(view("B-IMG-1").getUrl().endsWith("scanBillNo=IMG-1"));
        assertEquals("此单据无需上传影像。", view("NONE").getMessage());
        assertEquals("此单据影像已作废，无法查看。", view("B-IMG-5").getMessage());
        assertTrue(view("B-IMG-0").getMessage().startsWith("此单据无影像，请先上传影像。"));
    }

    @Test
    void rescanTellsTheImageSystemAndSendsTheMatchedRemind() {
        record("IMG-1", "2");
        record("IMG-4", "4");
        record("IMG-0", "0");
        // With no org or bill type, the rule matches every record. The placeholders fill from the
        // bill number, the creator's name, the bill type name and the operating user's name.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bas_rescanremind");
        rule.set("number", "R-1");
        rule.set("enable", "1");
        rule.set("priority", 10);
        rule.set("msgscenario", "1,2");
        rule.set("messageobject", "0");
        rule.set("messagetitle", "{billno}被退扫");
        rule.set("messagetemplate", "{proposer}的{billtype}被{user}退扫：{reason}");
        rule.getDynamicObjectCollection("messagechannel").addNew().set("fbasedataid", save("msg_channel", "number", "email"));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // The count is taken first, so the rescan's message is found at this index.
        int sent = MessageCenterServiceHelper.getSentMessages().size();

        assertEquals("1", ImageServiceNewHelper.imageRescan("IMG-1", "模糊", user.getString("id"), 1));
        assertEquals("3", load("IMG-1").getString("imagestate"));
        assertEquals(ImageStore.REJECTED, ImageStore.get("IMG-1").state);
        MessageInfo message = MessageCenterServiceHelper.getSentMessages().get(sent);
        assertEquals("BX-IMG-1被退扫", message.getMessageTitle().toString());
        assertEquals("张三的费用报销单被张三退扫：模糊", message.getMessageContent().toString());
        assertEquals(Arrays.asList(user.getLong("id")), message.getUserIds());
        assertEquals("email", message.getNotifyType());

        // Rescanned images ("4") may be rejected again. Waiting images ("0") and unknown numbers
        // throw.
        assertEquals("1", service.imageRscan("IMG-4", "缺页", user.getString("id")));
        assertEquals("3", load("IMG-4").getString("imagestate"));
        assertEquals("只有影像就绪或者影像重传的影像才能退扫。",
                assertThrows(KDBizException.class, () -> service.imageRscan("IMG-0", "x", user.getString("id"))).getMessage());
        assertEquals("此单据不支持影像!", assertThrows(KDBizException.class, () -> service.imageRscan("NONE", "x", user.getString("id"))).getMessage());
    }

    @Test
    void cancelRescanGoesBackToReady() {
        record("IMG-3", "3");
        record("IMG-2", "2");
        // Only state "3" can be cancelled. It returns to "2" and the stored image to SCANNED.
        assertEquals("1", service.cancelRescan("IMG-3", "误退", user.getString("id")));
        assertEquals("2", load("IMG-3").getString("imagestate"));
        assertEquals(ImageStore.SCANNED, ImageStore.get("IMG-3").state);
        assertEquals("只有退回重扫状态的影像才能取消退扫。",
                assertThrows(KDBizException.class, () -> service.cancelRescan("IMG-2", "x", user.getString("id"))).getMessage());
    }

    @Test
    void deleteImageRemovesTheRowsOrRecordsTheImageSystemsFailureForRetry() {
        record("IMG-1", "2");
        save("task_imagequeue", "billid", "B-IMG-1", "imagenumber", "IMG-1");
        // Deleting also removes the image's queue and invoice rows. An unknown number still
        // returns "success".
        save("task_invoice", "imagenumber", "IMG-1");
        assertEquals("success", ImageServiceHelper.deleteImage("IMG-1", "张三", null));
        assertNull(load("IMG-1"));
        assertNull(ImageStore.get("IMG-1"));
        for (String entity : new String[]{"task_imagequeue", "task_invoice"}) {
            assertEquals(0, QueryServiceHelper.query(entity, "id", null).size());
        }
        assertEquals("success", ImageServiceHelper.deleteImage("NONE", "张三", null));

        record("IMG-2", "0");
        // The image system no longer has IMG-2, so its delete fails. The call still returns
        // "success" and logs an error with operation "1" for retry.
        ImageStore.remove("IMG-2");
        assertEquals("success", ImageServiceHelper.deleteImage("IMG-2", "张三", null));
        DynamicObject error = QueryServiceHelper.queryOne("bas_imageerrorinfo", "imagenumber,operation,retryresult", null);
        assertEquals("IMG-2", error.getString("imagenumber"));
        assertEquals("1", error.getString("operation"));

        // With the image back, the retry succeeds: retrycount becomes 1, retryresult "1", and the
        // image is gone.
        ImageStore.create("IMG-2");
        service.deleteImageRetry(1);
        error = QueryServiceHelper.queryOne("bas_imageerrorinfo", "retrycount,retryresult", null);
        assertEquals(1, error.getInt("retrycount"));
        assertEquals("1", error.getString("retryresult"));
        assertNull(ImageStore.get("IMG-2"));
    }

    @Test
    void discardMarksTheRecordsVoidAndDestroysTheImages() throws InterruptedException {
        record("IMG-1", "2");
        record("IMG-2", "0");
        record("IMG-3", "0");
        NoticeImageInfo info = new NoticeImageInfo();
        info.setImageNo("IMG-1");
        info.setBillId("B-IMG-1");
        info.setUserId(user.getString("id"));
        assertTrue(ImageServiceHelper.discardImage(info));
        assertEquals("5", load("IMG-1").getString("imagestate"));
        assertNull(ImageStore.get("IMG-1"));

        // The states are written before returning, but the images are destroyed later. The loop
        // polls up to 100 × 50 ms = 5 s.
        ImageServiceNewHelper.batchDiscardImage(Arrays.asList("B-IMG-2", "B-IMG-3"));
        assertEquals("5", load("IMG-2").getString("imagestate"));
        assertEquals("5", load("IMG-3").getString("imagestate"));
        for (int i = 0; i < 100 && (ImageStore.get("IMG-2") != null || ImageStore.get("IMG-3") != null); i++) {
            Thread.sleep(50);
        }
        assertNull(ImageStore.get("IMG-2"));
        assertNull(ImageStore.get("IMG-3"));
    }

    @Test
    void theRestOfTheService() {
        assertTrue(service.getScanHomeUrl(user.getString("id"), "", false, false, false, "zh_CN").contains("/imgsys/scan/home"));
        record("IMG-1", "2");
        ImageInfo audit = new ImageInfo();
        audit.setImageNo("IMG-1");
        assertEquals(audit, service.auditImage(audit));
        assertTrue(ImageStore.get("IMG-1").operations.contains("auditImage"));
        assertTrue(service.startWorkFlow("IMG-1", org.getString("id"), "张三", user.getString("id"), "BX-1", "er_dailyreimbursebill"));

        // Non-random with prefix BX, the number is the prefix plus the bill number: "BX" + "BX-7"
        // = "BXBX-7". The bill's row is saved with its creator.
        DynamicObject strategy = save("bos_imagestrategy", "number", "IS-1", "enable", "1", "isgen", "1", "israndom", "0", "imageprefix", "BX");
        strategy.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        strategy.getDynamicObjectCollection("billtype").addNew().set("fbasedataid", billType);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("task_billimagemap");
        bill.set("billid", "B-7");
        bill.set("billnumber", "BX-7");
        bill.set("billtype", "er_dailyreimbursebill");
        bill.set("creator", user);
        assertEquals("BXBX-7", service.excuteImageStrategy(bill, org.getLong("id")));
        assertEquals(user.getLong("id"), QueryServiceHelper.queryOne("task_billimagemap", "creator", new QFilter[]{new QFilter("billid", "=", "B-7")}).getLong("creator"));

        // State "9" is refused with code 100001. State "2" binds H-1 to HX-1, and binding H-2 to
        // the already bound HX-1 gives 100002. Deleting an unbound id gives 100003.
        assertEquals("bos-image.100001", service.synHeteroGeneImageInfo("OA", "H-1", "HX-1", "9").get("code"));
        assertEquals(true, service.synHeteroGeneImageInfo("OA", "H-1", "HX-1", "2").get("success"));
        assertEquals("H-1", load("HX-1").getString("heterogeneid"));
        assertEquals("bos-image.100002", service.synHeteroGeneImageInfo("OA", "H-2", "HX-1", "2").get("code"));
        assertEquals(true, service.delHeteroGeneImageInfo("H-1").get("success"));
        assertNull(load("HX-1"));
        assertEquals("bos-image.100003", service.delHeteroGeneImageInfo("H-1").get("code"));

        // HX-2 is already bound to H-3 and waiting. Syncing state "2" makes one uploadImage call,
        // whose first argument maps the bill id to an ImageInfo carrying the current user as scan
        // user.
        DynamicObject bound = record("HX-2", "0");
        bound.set("heterogeneid", "H-3");
        SaveServiceHelper.save(new DynamicObject[]{bound});
        int calls = DispatchServiceHelper.getCalls().size();
        assertEquals(true, service.synHeteroGeneImageInfo("OA", "H-3", "HX-2", "2").get("success"));
        Object[] upload = DispatchServiceHelper.getCalls().get(calls);
        assertEquals("uploadImage", upload[3]);
        Map<?, ?> sscParams = (Map<?, ?>) ((Object[]) upload[4])[0];
        assertEquals(user.getString("id"), ((ImageInfo) sscParams.get("B-HX-2")).getScanuserId());
    }

    @AfterEach
    void signOut() {
        RequestContext.get().setUserId("1");
    }

    /** A record of an expense bill in the given state, held by IMC as that state implies. */
    private DynamicObject record(String imageNo, String state) {
        DynamicObject row = save("task_billimagemap", "billid", "B-" + imageNo, "billnumber", "BX-" + imageNo, "billtype", "er_dailyreimbursebill",
                "imagenumber", imageNo, "imagestate", state, "creatororgid", org.getString("id"));
        row.set("creator", user);
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The stored image mirrors the local state: "0" is CREATED, "3" is REJECTED, anything else
        // is SCANNED.
        ImageStore.create(imageNo).state = "0".equals(state) ? ImageStore.CREATED : "3".equals(state) ? ImageStore.REJECTED : ImageStore.SCANNED;
        return row;
    }

    /**
     * Returns null when no row has the number, which the delete tests rely on.
     */
    private static DynamicObject load(String imageNo) {
        return BusinessDataServiceHelper.loadSingle("task_billimagemap", "billid,imagestate,scanuserid,scanclientip,pagecount,heterogeneid",
                new QFilter[]{new QFilter("imagenumber", "=", imageNo)});
    }

    private boolean callback(String operation, String xml) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("operation", operation);
        map.put("inputXml", xml);
        return service.invokeSynBillImageMap(map);
    }

    private ViewImageVo view(String billId) {
        ViewImageVo vo = new ViewImageVo();
        vo.setBillId(billId);
        vo.setBilltype("er_dailyreimbursebill");
        vo.setUserId(user.getString("id"));
        return service.viewPhoto(vo);
    }
}
