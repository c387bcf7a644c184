/*
 * Drives the image business rule (ImageServiceOpAction) in the event order the operation engine
 * uses, with the IMC image system enabled and one image strategy with prefix BX seeded for the
 * expense bill type and org. Each test builds the rule's JSON parameter, with create or a literal,
 * then runs save or submit through operate, or delete or discard through after. Results are read
 * from three places: the imagenumber reloaded from the bill, the task_billimagemap row found by
 * bill ID, and the ImageStore that the in-process image system keeps.
 */
package kd.bos.form.operate.formop;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.servers.ImageStore;

/** The image business rule on a bill's operations, run as the operation engine runs it, with IMC enabled. */
class ImageServiceOpActionTest {
    /**
     * Entity number of the bill type the seeded strategy covers; bill creates bills of it and
     * imageNumberOf reloads by it.
     */
    private static final String BILL = "er_dailyreimbursebill";
    /**
     * Rebuilt in setUp for each test; bill puts it in the company field, which the rule parameter
     * names as the bill's company.
     */
    private DynamicObject org;
    /**
     * Rebuilt in setUp; bill puts it in applier, and its name 张三 is what the image system receives
     * as fapplyUserName.
     */
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        // Empties every table the rule, the strategy and the seed data write, so a row left by an
        // earlier test can't match a bill ID or image number here.
        for (String table : new String[]{"t_task_billimagemap", "t_bas_imageconfig", "t_bas_imageerrorinfo", "t_bas_imagestrategy",
                "t_bas_imastrategyorg", "t_bas_imastrategybill", "t_task_mq_faile", "t_meta_formdesign", "t_org_org", "t_sec_user",
                "t_er_dailyreimbursebill"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        // Resets the image system's store, so ImageStore.get returns null for any number this test
        // did not create.
        ImageStore.clear();
        save("bas_imageconfig", "number", "IMC", "simplename", "星瀚发票云", "enable", "A");
        // Drops the cached enable flags so the lookup that follows reads the IMC config row saved
        // just above, not a value cached by an earlier test.
        BosImageDistributeSessionCache.remove("enableImgSys");
        BosImageDistributeSessionCache.remove("hasEnableImgSys");
        org = save("bos_org", "number", "100", "name", "华东公司");
        user = save("bos_user", "number", "zhangsan", "username", "zhangsan", "name", "张三");
        // Strategy IS-001 with level 10, enabled, isgen "1" and prefix BX; as the assertions show,
        // a bill numbered FY-001 gets image number BXFY-001, the prefix followed by the bill
        // number.
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bos_imagestrategy");
        strategy.set("number", "IS-001");
        strategy.set("name", new LocaleString("报销单影像策略"));
        strategy.set("level", 10);
        strategy.set("enable", "1");
        strategy.set("isgen", "1");
        strategy.set("imageprefix", "BX");
        strategy.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        strategy.getDynamicObjectCollection("billtype").addNew().set("fbasedataid", save("bos_formmeta", "number", BILL, "name", "费用报销单"));
        SaveServiceHelper.save(new DynamicObject[]{strategy});
    }

    @Test
    void saveOneBillWritesItsNewImageNumberIntoTheBill() {
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        // The prepare event alone is checked first: it must add the four bill fields the parameter
        // names, or the rule could not read or write them.
        action(create("1", "1")).onPreparePropertys(prepare);
        // The key list is the failure message, showing which fields were prepared.
        assertTrue(prepare.getFieldKeys().containsAll(Arrays.asList("billno", "imagenumber", "applier", "company")), prepare.getFieldKeys().toString());

        DynamicObject bill = bill("FY-001");
        operate(create("1", "1"), bill);
        assertEquals("BXFY-001", imageNumberOf(bill));
        assertEquals("BXFY-001", record(bill).getString("imagenumber"));
        // The image system got the applier's name, not its ID, in the pushed data.
        assertEquals("张三", ImageStore.get("BXFY-001").data.get("fapplyUserName"));
    }

    /**
     * Submit (operation "2") of two bills with isasyn "2": both bills still get their numbers, and
     * exactly one message is acked, so the two bills travel together as one batch.
     */
    @Test
    void submitSeveralAsynchronouslyGoesThroughTheBatchAndNumbersEachBill() {
        // Counted before the operation so acks left by earlier tests drop out of the comparison.
        int acked = MQFactory.get().getAckedIds().size();
        DynamicObject first = bill("FY-101");
        DynamicObject second = bill("FY-102");
        operate(create("2", "2"), first, second);
        assertEquals("BXFY-101", imageNumberOf(first));
        assertEquals("BXFY-102", imageNumberOf(second));
        assertEquals(acked + 1, MQFactory.get().getAckedIds().size());
        assertTrue(ImageStore.get("BXFY-102").operations.contains("pushImageInfo"));
    }

    /**
     * The numbered bill goes through the rule's save; the plain bill is saved directly and so has
     * no image record.
     */
    @Test
    void deleteOneBillDeletesItsRecordAndTellsTheImageSystem() {
        DynamicObject bill = bill("FY-201");
        operate(create("1", "1"), bill);
        DynamicObject plain = bill("FY-202");
        SaveServiceHelper.save(new DynamicObject[]{plain});

        // Deleting the unnumbered bill first shows that a bill with no record is passed over
        // without an exception, and the later delete still works.
        after("{\"operation\":\"3\",\"isasyn\":\"1\"}", plain);
        after("{\"operation\":\"3\",\"isasyn\":\"1\"}", bill);
        assertNull(record(bill));
        assertNull(ImageStore.get("BXFY-201"));
    }

    /**
     * Batch delete (isasyn "2") of two numbered bills and one plain one: one acked message, both
     * records and images gone, and no bas_imageerrorinfo row, so the plain bill raises no error
     * record.
     */
    @Test
    void deleteSeveralBillsGoesThroughTheDeleteQueue() {
        DynamicObject first = bill("FY-301");
        DynamicObject second = bill("FY-302");
        operate(create("1", "1"), first);
        operate(create("1", "1"), second);
        DynamicObject plain = bill("FY-303");
        SaveServiceHelper.save(new DynamicObject[]{plain});
        // Taken after the two saves so only the delete's message is counted.
        int acked = MQFactory.get().getAckedIds().size();

        after("{\"operation\":\"3\",\"isasyn\":\"2\"}", first, second, plain);
        assertEquals(acked + 1, MQFactory.get().getAckedIds().size());
        assertNull(record(first));
        assertNull(record(second));
        assertNull(ImageStore.get("BXFY-301"));
        assertNull(ImageStore.get("BXFY-302"));
        assertEquals(0, QueryServiceHelper.query("bas_imageerrorinfo", "id", new QFilter[0]).size());
    }

    @Test
    void discardOneOrSeveralBillsMarksTheRecordsDiscardedAndTellsTheImageSystem() throws InterruptedException {
        DynamicObject one = bill("FY-401");
        DynamicObject first = bill("FY-402");
        DynamicObject second = bill("FY-403");
        // All three bills are numbered in one save with isasyn "2", before any discard.
        operate(create("1", "2"), one, first, second);

        // Discard is operation "5"; for one bill the image is gone as soon as after returns.
        after("{\"operation\":\"5\"}", one);
        assertEquals("5", record(one).getString("imagestate"));
        assertNull(ImageStore.get("BXFY-401"));

        after("{\"operation\":\"5\"}", first, second);
        assertEquals("5", record(first).getString("imagestate"));
        assertEquals("5", record(second).getString("imagestate"));
        // With two bills the records are marked at once but the image system is told later, so
        // this polls up to 50 times at 100 ms, about 5 seconds, until both numbers leave the
        // store.
        for (int i = 0; i < 50 && (ImageStore.get("BXFY-402") != null || ImageStore.get("BXFY-403") != null); i++) {
            Thread.sleep(100);
        }
        assertNull(ImageStore.get("BXFY-402"));
        assertNull(ImageStore.get("BXFY-403"));
    }

    /**
     * Rollback: saved was numbered earlier; fresh is new and is numbered inside a transaction that
     * is then marked for rollback.
     */
    @Test
    void rollbackOfANewBillDeletesTheRecordMadeForIt() {
        DynamicObject saved = bill("FY-501");
        operate(create("1", "1"), saved);
        DynamicObject fresh = bill("FY-502");
        ImageServiceOpAction action = action(create("1", "1"));
        DynamicObject[] bills = {saved, fresh};
        try (TXHandle tx = TX.required()) {
            SaveServiceHelper.save(bills);
            action.endOperationTransaction(new EndOperationTransactionArgs("save", bills));
            tx.markRollback();
        }
        // The record made in the end event survives the rolled-back bill write, which is why
        // rollbackOperation has to delete it.
        assertNotNull(record(fresh));
        // the platform gives back the state the bills had before the rolled-back save
        fresh.getDataEntityState().setFromDatabase(false);
        // Only fresh is marked as not from the database, so the rule removes its record and image
        // while saved's record stays.
        action.rollbackOperation(new RollbackOperationArgs("save", bills));
        assertNull(record(fresh));
        assertNull(ImageStore.get("BXFY-502"));
        assertNotNull(record(saved));
    }

    /**
     * Only operation and isasyn vary; the other keys map the rule's roles to bill fields, and
     * raiser, department and heterogeneid are left empty.
     */
    private static String create(String operation, String isAsyn) {
        return "{\"operation\":\"" + operation + "\",\"billno\":\"billno\",\"imagenumber\":\"imagenumber\",\"applier\":\"applier\","
                + "\"raiser\":\"\",\"company\":\"company\",\"department\":\"\",\"heterogeneid\":\"\",\"isasyn\":\"" + isAsyn + "\"}";
    }

    /**
     * A fresh action per call, so no state carries from one operation to the next.
     */
    private static ImageServiceOpAction action(String parameter) {
        OpBizRule rule = new OpBizRule();
        rule.setParameter(parameter);
        ImageServiceOpAction action = new ImageServiceOpAction();
        action.setOpBizRule(rule);
        return action;
    }

    /** The operation engine's save or submit: properties prepared, the bills written and the rule's end event in one transaction, then the after event. */
    private static void operate(String parameter, DynamicObject... bills) {
        ImageServiceOpAction action = action(parameter);
        action.onPreparePropertys(new PreparePropertysEventArgs());
        // The end event runs inside the same transaction as the write, after the bills are saved,
        // so it sees their IDs.
        try (TXHandle tx = TX.required()) {
            SaveServiceHelper.save(bills);
            action.endOperationTransaction(new EndOperationTransactionArgs("save", bills));
        }
        // The after event runs only once the transaction is closed.
        action.afterExecuteOperationTransaction(new AfterOperationArgs("save", bills));
    }

    /** The operation engine's delete or discard: the rule acts after the operation's transaction. */
    private static void after(String parameter, DynamicObject... bills) {
        ImageServiceOpAction action = action(parameter);
        action.onPreparePropertys(new PreparePropertysEventArgs());
        // No transaction is opened, and discard also passes the "delete" key, so delete and
        // discard differ only by the parameter's operation value.
        action.endOperationTransaction(new EndOperationTransactionArgs("delete", bills));
        action.afterExecuteOperationTransaction(new AfterOperationArgs("delete", bills));
    }

    private DynamicObject bill(String billNo) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.set("applier", user);
        bill.set("company", org);
        return bill;
    }

    /**
     * Reloads from the database so it reads what the rule wrote, not the in-memory bill.
     */
    private static String imageNumberOf(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL).getString("imagenumber");
    }

    /**
     * Null when the bill has no image record, which the delete and rollback tests assert.
     */
    private static DynamicObject record(DynamicObject bill) {
        return QueryServiceHelper.queryOne("task_billimagemap", "imagenumber,imagestate",
                new QFilter[]{new QFilter("billid", "=", bill.getString("id"))});
    }

}
