/*
 * Saves bills that each have a task_billimagemap row and an image store entry in SCANNED, then
 * calls the un-audit plugin or the workflow plugin directly. Each test reads back the mapped image
 * state, the store entry, and the rejectReason of the last "rescan" call recorded by
 * DispatchServiceHelper. setUp saves an enabled image config row and removes two cached flags, so
 * the plugins do not reuse a value cached by an earlier test.
 */
package kd.bos.image.rescan;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.servers.ImageStore;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** A bill sent back (un-audit, workflow "rescan" decision) sends its scanned images back for rescan, with IMC enabled. */
class RescanImageTest {

    @BeforeEach
    void setUp() {
        for (String table : new String[]{"t_task_billimagemap", "t_bas_imageconfig", "t_meta_formdesign", "t_er_dailyreimbursebill"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        ImageStore.clear();
        save("bas_imageconfig", "number", "IMC", "simplename", "星瀚发票云", "enable", "A");
        BosImageDistributeSessionCache.remove("enableImgSys");
        BosImageDistributeSessionCache.remove("hasEnableImgSys");
    }

    @Test
    void unAuditSendsImagesReadyOrReuploadedBackForRescan() {
        DynamicObject ready = bill("FY-601", "2");
        DynamicObject reuploaded = bill("FY-602", "4");
        DynamicObject created = bill("FY-603", "0");
        // Bills in states "2" and "4" both move to "3", and the store marks their images REJECTED.
        // The bill in "0" is left alone. The un-audit path sends a fixed reason text.
        new RescanImageInUnAuditPlugin().afterExecuteOperationTransaction(new AfterOperationArgs("unaudit",
                new DynamicObject[]{ready, reuploaded, created}));
        assertEquals("3", stateOf(ready));
        assertEquals("3", stateOf(reuploaded));
        assertEquals("0", stateOf(created));
        assertEquals(ImageStore.REJECTED, ImageStore.get("BXFY-601").state);
        assertEquals("单据反审核驳回影像", lastRescanReason());
    }

    @Test
    void workflowRescanDecisionSendsTheImageBackWithTheApproversMessage() {
        DynamicObject consented = bill("FY-701", "2");
        // A "Consent" decision leaves the state at "2", so only "rescan_back" sends the image
        // back.
        new RescanImageInWfApprovePlugin().notify(execution(consented, "Consent", MESSAGE));
        assertEquals("2", stateOf(consented));

        DynamicObject rejected = bill("FY-702", "4");
        // The message is multilingual JSON, and the reason sent is its zh_CN entry.
        new RescanImageInWfApprovePlugin().notify(execution(rejected, "rescan_back", MESSAGE));
        assertEquals("3", stateOf(rejected));
        assertEquals(ImageStore.REJECTED, ImageStore.get("BXFY-702").state);
        assertEquals("发票不清晰，请重扫", lastRescanReason());

        DynamicObject plain = bill("FY-703", "2");
        // A plain string message is passed through as the reason unchanged.
        new RescanImageInWfApprovePlugin().notify(execution(plain, "rescan_back", "请重扫"));
        assertEquals("3", stateOf(plain));
        assertEquals("请重扫", lastRescanReason());
        DynamicObject silent = bill("FY-704", "2");
        // A null message still sends the image back; the reason is not checked here.
        new RescanImageInWfApprovePlugin().notify(execution(silent, "rescan_back", null));
        assertEquals("3", stateOf(silent));
    }

    private static final String MESSAGE = "{\"zh_CN\":\"发票不清晰，请重扫\",\"en_US\":\"Invoice unclear\"}";

    /** The workflow engine's part: the approver's decision and message on the current task of the bill's process. */
    private static AgentExecution execution(DynamicObject bill, String decision, String message) {
        TaskEntity task = new TaskEntity();
        task.setVariable("auditNumber", decision);
        task.setVariable("auditMessage", message);
        return new AgentExecution(bill.getString("id"), task);
    }

    /** A saved bill whose image record is in that state; the image system holds its scanned images. */
    private static DynamicObject bill(String billNo, String imageState) {
        // The image number is "BX" plus the bill number, which is also the key the image store
        // uses.
        DynamicObject bill = save("er_dailyreimbursebill", "billno", billNo);
        save("task_billimagemap", "billid", bill.getString("id"), "billnumber", billNo, "billtype", "er_dailyreimbursebill",
                "imagenumber", "BX" + billNo, "imagestate", imageState);
        ImageStore.create("BX" + billNo).state = ImageStore.SCANNED;
        return bill;
    }

    private static String stateOf(DynamicObject bill) {
        // Each bill() saves one map row per bill id, so queryOne finds exactly that row.
        return QueryServiceHelper.queryOne("task_billimagemap", "imagestate",
                new QFilter[]{new QFilter("billid", "=", bill.getString("id"))}).getString("imagestate");
    }

    @SuppressWarnings("unchecked")
    private static String lastRescanReason() {
        // Scans from the end so the most recent rescan call wins. Element 3 of a recorded call is
        // the method name, and element 4 is the argument array, whose first item is the map
        // holding rejectReason. Returns null if no rescan call was recorded.
        List<Object[]> calls = DispatchServiceHelper.getCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if ("rescan".equals(calls.get(i)[3])) {
                return (String) ((Map<String, Object>) ((Object[]) calls.get(i)[4])[0]).get("rejectReason");
            }
        }
        return null;
    }

}
