/*
 * Drives invoice recognition end to end against a DKWS viewer, an institute recogniser and an
 * invoice-cloud server, all started once for the class. clear() empties the task and invoice
 * tables and saves a DKWS config carrying the cloud client credentials. It also resets the cached
 * enable flags, the error queue and the recorded dispatch calls, and points recognition at the
 * institute through task_paramcontrol rows. Tests seed queue rows and scanned pages, run the pump
 * task or hand a row to consume(), and read back queue states, saved invoices, maintenance rows,
 * error messages and dispatch calls. Setting the InvoiceService param to the PiaoZone
 * implementation switches recognition to the invoice cloud.
 */
package kd.bos.invoice.service;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.invoice.util.DownLoadImageUtil;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.servers.DkwsServer;
import kd.bos.stubs.servers.ImageStore;
import kd.bos.stubs.servers.InstituteServer;
import kd.bos.stubs.servers.InvoiceCloudServer;
import kd.bos.stubs.servers.InvoiceImages;

/**
 * Invoice recognition as the platform runs it: the scheduler runs the pump task, the queue hands each
 * row to InvoiceRecConsumer, which gets the view url from ImageService (DKWS enabled, its replacement started)
 * and recognises the pages its web viewer shows with the configured recogniser.
 */
class InvoiceRecognitionTest {
    /**
     * Started once in start() and shared by every test, so clear() must undo whatever a test
     * leaves in the tables and caches.
     */
    private static DkwsServer dkws;
    private static InstituteServer institute;
    private static InvoiceCloudServer cloud;

    @BeforeAll
    static void start() {
        dkws = new DkwsServer();
        // Built with the secret and key id that clear() writes as invoiceSecretClient and
        // accessKeyId.
        institute = new InstituteServer("institute-secret", "key-1");
        // Built with the client id and secret that clear() saves as clientid and clientsecret on
        // the DKWS config.
        cloud = new InvoiceCloudServer("client-1", "cloud-secret");
    }

    @AfterAll
    static void stop() {
        dkws.close();
        institute.close();
        cloud.close();
    }

    @BeforeEach
    void clear() {
        for (String table : new String[]{"t_task_imagequeue", "t_task_invoice", "t_task_invoiceentry", "t_bos_invoice",
                "t_bos_invoiceentry", "t_bos_invoicekeyvalue", "t_task_invoicemaintain", "t_task_paramcontrol",
                "t_task_billimagemap", "t_bas_imageconfig"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        // The DKWS config is saved again after the delete, with the cloud client credentials on
        // it.
        save("bas_imageconfig", "number", "DKWS", "simplename", "道可维斯", "imageurl", dkws.url(), "enable", "A",
                "clientid", "client-1", "clientsecret", "cloud-secret");
        BosImageDistributeSessionCache.remove("enableImgSys");
        BosImageDistributeSessionCache.remove("hasEnableImgSys");
        // The error list and the dispatch calls are emptied, so later assertions see only what
        // this test produces.
        errors().clear();
        DispatchServiceHelper.getCalls().clear();
        // param() deletes any earlier row of the same name first, so each name has one value. The
        // institute is the recogniser until a test sets InvoiceService.
        param("invoiceurl", institute.recognizeUrl());
        param("invoiceSecretClient", "institute-secret");
        param("accessKeyId", "key-1");
    }

    @Test
    void pumpPublishesWaitingAndRetryRowsOnlyWhenRecognitionIsOn() {
        // Three rows: blank state, "retry" and "recognized".
        DynamicObject waiting = queueRow("2001", "P-1", "");
        DynamicObject retry = queueRow("2002", "P-2", "retry");
        DynamicObject done = queueRow("2003", "P-3", "recognized");
        // The first run hands the blank and "retry" rows to the consumer. Neither has a scanned
        // image, so each produces one error and is left at "recognizing". The "recognized" row is
        // not touched.
        new InvoiceAutoRecognizedTask().execute(RequestContext.get(), null);
        // each published row reached the consumer, which found no image for it
        assertEquals(sorted("影像编码：P-1无影像", "影像编码：P-2无影像"), errorMessages());
        assertEquals("recognizing", state(waiting));
        assertEquals("recognizing", state(retry));
        assertEquals("recognized", state(done));

        errors().clear();
        // Both rows are now "recognizing", so a second run publishes nothing and no error appears.
        new InvoiceAutoRecognizedTask().execute(RequestContext.get(), null);
        assertTrue(errors().isEmpty());

        DynamicObject off = queueRow("2004", "P-4", "");
        // With isrecognization set to "0", the pump publishes nothing, and the new row keeps its
        // blank state.
        param("isrecognization", "0");
        new InvoiceAutoRecognizedTask().execute(RequestContext.get(), null);
        assertTrue(errors().isEmpty());
        assertEquals("", state(off));
    }

    @Test
    void instituteSavesEachInvoiceOfTheImageAndHandsThemToTheExpenseBill() {
        DynamicObject row = queueRow("3001", "I-1", "recognizing");
        // A blank first page, then a page with two invoices, then a page with one. Three invoices
        // are expected.
        scanned("3001", "I-1", "er_dailyreimbursebill", InvoiceImages.page(),
                InvoiceImages.page(invoice("4", "10010001", "113.00"), invoice("3", "10010002", "999.00")),
                InvoiceImages.page(invoice("1", "10010003", "113.00")));
        consume(row);
        // Sorted by invoice number, so index 0 is 10010001, index 1 is 10010002 and index 2 is
        // 10010003.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("task_invoice",
                "invoicenumber,imagepage,invoicetype,istrue,amounttax,companysale,entryentity",
                new QFilter("billid", "=", "3001").toArray(), "invoicenumber", -1);
        assertEquals(3, invoices.length);
        assertEquals("10010001", invoices[0].getString("invoicenumber"));
        // The blank page is not counted. The first page with invoices is imagepage 1 and the next
        // is 2, as invoices[2] shows.
        assertEquals(1, invoices[0].getInt("imagepage"));
        // Invoice type "4" is saved as "01", and type "1" as "10".
        assertEquals("01", invoices[0].getString("invoicetype"));
        assertTrue(invoices[0].getBoolean("istrue"));
        assertEquals(0, new BigDecimal("113").compareTo(invoices[0].getBigDecimal("amounttax")));
        assertEquals("华东纸业有限公司", invoices[0].getString("companysale"));
        // The item's taxRate "13%" is saved as 13.
        assertEquals(0, new BigDecimal("13").compareTo(invoices[0].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("taxrate")));
        // The invoice whose total was given as 999.00 is saved with istrue false.
        assertFalse(invoices[1].getBoolean("istrue"));
        assertEquals(2, invoices[2].getInt("imagepage"));
        assertEquals("10", invoices[2].getString("invoicetype"));
        // After a successful run the queue row is gone.
        assertEquals(0, BusinessDataServiceHelper.load("task_imagequeue", "id", new QFilter("billid", "=", "3001").toArray()).length);
        // The last dispatch call is compared as one string: its four names joined by "/", followed
        // by its argument list. Here that is the expense bill type and the bill id.
        Object[] call = DispatchServiceHelper.getCalls().get(DispatchServiceHelper.getCalls().size() - 1);
        assertEquals("fi/er/InvoiceService/addInvoiceIntoBill" + Arrays.asList("er_dailyreimbursebill", "3001"),
                call[0] + "/" + call[1] + "/" + call[2] + "/" + call[3] + Arrays.asList((Object[]) call[4]));
    }

    @Test
    void instituteWithoutAnAnswerOrWithoutAnImage() {
        // With no institute URL, the row ends at "overtime" and no invoice is saved.
        unset("invoiceurl");
        DynamicObject row = queueRow("3002", "I-2", "recognizing");
        scanned("3002", "I-2", "er_tripreqbill", InvoiceImages.page(), InvoiceImages.page(invoice("4", "10020001", "113.00")));
        consume(row);
        assertEquals("overtime", state(row));
        assertEquals(0, count("task_invoice", "3002"));

        DynamicObject unseen = queueRow("3003", "I-3", "recognizing");
        // A row with no scanned image gives the "no image" error and keeps its "recognizing"
        // state.
        consume(unseen);
        assertEquals(sorted("影像编码：I-3无影像"), errorMessages());
        assertEquals("recognizing", state(unseen));
    }

    @Test
    void invoiceCloudRecognisesEachPageAfterTheCoverRenewingAStaleToken() {
        // Switches to the invoice cloud, and seeds a stale cached token that the run must replace.
        param("InvoiceService", "kd.bos.invoice.service.InvoiceServicePiaoZoneImpl");
        param("invoiceCloudUrl", cloud.url());
        BosImageDistributeSessionCache.put("ssc-invoice-token", "stale-token", 3600);
        JSONObject train = new JSONObject();
        train.put("invoiceType", "9");
        train.put("invoiceNo", "E55501");
        train.put("invoiceDate", "2024-03-02");
        train.put("trainNum", "G102");
        train.put("printingSequenceNo", "21077000");
        train.put("invoiceMoney", "553.00");
        train.put("taxAmount", "0.00");
        train.put("totalAmount", "553.00");
        DynamicObject row = queueRow("4001", "C-1", "recognizing");
        // Four pages: an invoice page, a VAT invoice, a train ticket, and bytes that are not an
        // image. Only 40010001 becomes a task_invoice, so nothing is saved from the first page.
        scanned("4001", "C-1", "cas_paybill", InvoiceImages.page(invoice("4", "99999999", "113.00")),
                InvoiceImages.page(invoice("4", "40010001", "113.00")), InvoiceImages.page(train),
                "not a scan".getBytes());
        consume(row);

        DynamicObject[] vat = BusinessDataServiceHelper.load("task_invoice", "invoicenumber,invoicetype,istrue,imagepage,entryentity",
                new QFilter("billid", "=", "4001").toArray());
        assertEquals(1, vat.length);
        assertEquals("40010001", vat[0].getString("invoicenumber"));
        assertEquals("01", vat[0].getString("invoicetype"));
        assertTrue(vat[0].getBoolean("istrue"));
        assertEquals(0, new BigDecimal("13").compareTo(vat[0].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("taxrate")));
        // bos_invoice holds both recognised pages, sorted by imagepage. The train ticket, second
        // here, keeps its identifying fields in indexfield.
        DynamicObject[] all = BusinessDataServiceHelper.load("bos_invoice", "invoiceno,imagepage,indexfield,entrykeyvalue",
                new QFilter("billid", "=", "4001").toArray(), "imagepage", -1);
        assertEquals(2, all.length);
        assertEquals("printingSequenceNo=21077000|trainNum=G102|invoiceDate=2024-03-02", all[1].getString("indexfield"));
        // One maintenance row is recorded for the refused page, with errorcode 1005 and failcount
        // 3.
        DynamicObject[] refused = BusinessDataServiceHelper.load("task_invoicemaintain", "errorcode,failcount",
                new QFilter("billid", "=", 4001L).toArray());
        assertEquals(1, refused.length);
        assertEquals("1005", refused[0].getString("errorcode"));
        assertEquals(3, refused[0].getInt("failcount"));
        assertEquals("success", state(row));
        assertNotEquals("stale-token", BosImageDistributeSessionCache.get("ssc-invoice-token"));
        // No invoice is handed to a cas_paybill, unlike the expense bill in the institute test.
        for (Object[] call : DispatchServiceHelper.getCalls()) {
            assertNotEquals("addInvoiceIntoBill", call[3]);
        }
    }

    @Test
    void invoiceCloudWithoutUrlOrWithNothingRecognised() {
        param("InvoiceService", "kd.bos.invoice.service.InvoiceServicePiaoZoneImpl");
        DynamicObject row = queueRow("4002", "C-2", "recognizing");
        scanned("4002", "C-2", "cas_paybill", InvoiceImages.page(), "blurred".getBytes());
        // Without invoiceCloudUrl, the consumer reports a missing cloud URL and sets the row to
        // "error".
        consume(row);
        assertEquals(sorted("影像编码：C-2在发票识别时报错：共享控制变量未设置发票云url"), errorMessages());
        assertEquals("error", state(row));

        param("invoiceCloudUrl", cloud.url());
        // consume() passes only the primary key, so the reset state has to be saved for the
        // consumer to read it.
        row.set("state", "recognizing");
        SaveServiceHelper.save(new DynamicObject[]{row});
        // With the URL set, a blank page plus an unreadable one still ends in "error". Nothing
        // lands in bos_invoice, and one maintenance row is recorded.
        consume(row);
        assertEquals("error", state(row));
        assertEquals(0, count("bos_invoice", "4002"));
        assertEquals(1, BusinessDataServiceHelper.load("task_invoicemaintain", "id", new QFilter("billid", "=", 4002L).toArray()).length);
    }

    @Test
    void pumpKeepsTheStateTheConsumerSetsAndAnUnreachableCloudIsRetried() {
        param("InvoiceService", "kd.bos.invoice.service.InvoiceServicePiaoZoneImpl");
        // The server is started only to take its URL and then closed, so nothing answers at that
        // address.
        InvoiceCloudServer down = new InvoiceCloudServer("client-1", "cloud-secret");
        param("invoiceCloudUrl", down.url());
        down.close();
        // With no cached token, one has to be fetched from the unreachable cloud. The error
        // reports an empty token, and the row ends at "retry" even though the pump sent it from a
        // blank state.
        BosImageDistributeSessionCache.remove("ssc-invoice-token");
        DynamicObject row = queueRow("4005", "C-5", "");
        scanned("4005", "C-5", "cas_paybill", InvoiceImages.page(), InvoiceImages.page(invoice("4", "40050001", "113.00")));
        new InvoiceAutoRecognizedTask().execute(RequestContext.get(), null);
        assertEquals("retry", state(row));
        assertTrue(errorMessages().contains("token为空"));
    }

    @Test
    void bothInstituteServicesKeepAnInvoiceWithoutATaxRateAndFailOnARefusal() throws Exception {
        JSONObject untaxed = invoice("4", "30040001", "113.00");
        // Removing taxRate from the only item gives an invoice without a tax rate. It is still
        // saved, as the count of 1 shows.
        untaxed.getJSONArray("items").getJSONObject(0).remove("taxRate");
        DynamicObject row = queueRow("3004", "I-4", "recognizing");
        scanned("3004", "I-4", "er_tripreqbill", InvoiceImages.page(), InvoiceImages.page(untaxed));
        consume(row);
        assertEquals(1, count("task_invoice", "3004"));
        DynamicObject blurred = queueRow("3005", "I-5", "recognizing");
        // A file that is not a scan is the only page, and through the consumer the row becomes
        // "error".
        scanned("3005", "I-5", "er_tripreqbill", "blurred".getBytes());
        consume(blurred);
        assertEquals("error", state(blurred));

        scanned("3006", "I-6", "er_tripreqbill", InvoiceImages.page(), InvoiceImages.page(untaxed));
        // The institute InvoiceService called directly, with the viewer URL, bill id and image
        // number, saves the untaxed invoice too.
        new InvoiceService().recognitionAndSaveInvoice(viewer("I-6"), "3006", "I-6");
        assertEquals(1, count("task_invoice", "3006"));
        blurred = queueRow("3007", "I-7", "recognizing");
        scanned("3007", "I-7", "er_tripreqbill", "blurred".getBytes());
        // Called directly on an unreadable page, it throws instead. The queue row keeps
        // "recognizing", since nothing marked it.
        assertThrows(KDBizException.class, () -> new InvoiceService().recognitionAndSaveInvoice(viewer("I-7"), "3007", "I-7"));
        assertEquals("recognizing", state(blurred));
    }

    @Test
    void invoiceCloudGoesOnPastAPageItOrTheViewerFailsOn() {
        param("InvoiceService", "kd.bos.invoice.service.InvoiceServicePiaoZoneImpl");
        param("invoiceCloudUrl", cloud.url());
        DynamicObject row = queueRow("4003", "C-3", "recognizing");
        // the cloud fails (HTTP 500, no JSON) on the second page, whose total it cannot read as a number
        scanned("4003", "C-3", "cas_paybill", InvoiceImages.page(), InvoiceImages.page(invoice("4", "40030001", "113.00")),
                InvoiceImages.page(invoice("4", "40030002", "壹佰壹拾叁元整")));
        consume(row);
        assertEquals(1, count("task_invoice", "4003"));
        assertEquals(1, count("bos_invoice", "4003"));

        // the viewer answers 404 for a page whose file it no longer holds: only the pages written are handed on
        ImageStore.scan("C-4", InvoiceImages.page(), null, InvoiceImages.page());
        List<String> files = DownLoadImageUtil.downLoadImage(viewer("C-4"));
        List<String> written = new ArrayList<>(files);
        // Each returned file is deleted. A path whose delete fails is dropped from written, so the
        // equality proves every returned path was a real file.
        written.removeIf(file -> !new File(file).delete());
        assertEquals(written, files);
        assertEquals(2, files.size());
    }

    @Test
    void invoiceUtilSignsWithEveryDigitAndFallsBackOnMissingData() {
        // The input joins the cloud client id, the secret and a run of digits. The expected hex
        // pins the digest of the whole string.
        assertEquals("0b50896cf10a7502377bbb12f515db89", InvoiceUtil.getMD5("client-1cloud-secret1700000000018"));
        // A missing file gives an empty string, and an unknown bill type id gives a single space.
        assertEquals("", InvoiceUtil.GetImageStr("no-such-page.Jpeg"));
        assertEquals(" ", InvoiceUtil.getBillTypeById("9999"));
    }

    /** The queue's part: hands the row's id to the consumer. */
    private static void consume(DynamicObject row) {
        List<String> acked = new ArrayList<>();
        new InvoiceRecConsumer().onMessage(row.getPkValue(), "msg-" + row.getPkValue(), false, acked::add);
        assertEquals(Collections.singletonList("msg-" + row.getPkValue()), acked);
    }

    /** The bill's image, scanned into the DKWS image system: its web viewer shows the pages. */
    private static void scanned(String billId, String imageNo, String billType, byte[]... pages) {
        save("task_billimagemap", "billid", billId, "imagenumber", imageNo, "billtype", billType, "imagestate", "1");
        ImageStore.scan(imageNo, pages);
    }

    private static String viewer(String imageNo) {
        // The viewer URL that DownLoadImageUtil and InvoiceService take for an image.
        return dkws.url() + "/X-Smart.WebImageViewer/ImageViewer.aspx?imageNo=" + imageNo;
    }

    /**
     * One line item: 2 at 50.00 makes 100.00, with 13.00 tax at 13%. A consistent total is
     * therefore 113.00; the caller chooses it, for example 999.00 or text.
     */
    private static JSONObject invoice(String type, String no, String total) {
        JSONObject item = new JSONObject();
        item.put("goodsName", "打印纸");
        item.put("num", "2");
        item.put("unitPrice", "50.00");
        item.put("detailAmount", "100.00");
        item.put("taxRate", "13%");
        item.put("taxAmount", "13.00");
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", type);
        invoice.put("invoiceCode", "044031900111");
        invoice.put("invoiceNo", no);
        invoice.put("invoiceDate", "2024-03-01");
        invoice.put("salerName", "华东纸业有限公司");
        invoice.put("buyerName", "金蝶示例公司");
        invoice.put("invoiceMoney", "100.00");
        invoice.put("taxAmount", "13.00");
        invoice.put("totalAmount", total);
        invoice.put("items", Collections.singletonList(item));
        return invoice;
    }

    private static DynamicObject queueRow(String billId, String imageNo, String state) {
        return save("task_imagequeue", "billid", billId, "imagenumber", imageNo, "state", state);
    }

    private static String state(DynamicObject row) {
        // Reloads the row by key, because the consumer and the pump change the stored row, not the
        // caller's object.
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), "task_imagequeue").getString("state");
    }

    private static int count(String entity, String billId) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter("billid", "=", billId).toArray()).length;
    }

    private static void param(String name, String value) {
        unset(name);
        save("task_paramcontrol", "paramname", name, "paramvalue", value);
    }


    /**
     * Recognition errors are the messages on the ssc topic kd.ssc.task.create.ssc_recordexception.
     */
    private static List<Object> errors() {
        return MQFactory.get().getMessages("ssc", "kd.ssc.task.create.ssc_recordexception");
    }

    /**
     * Each message is parsed as JSON and its errorMsg kept. The list is sorted, like sorted(), so
     * publication order does not matter.
     */
    private static List<String> errorMessages() {
        List<String> messages = new ArrayList<>();
        for (Object error : errors()) {
            messages.add(JSONObject.parseObject(error.toString()).getString("errorMsg"));
        }
        Collections.sort(messages);
        return messages;
    }

    private static List<String> sorted(String... values) {
        List<String> list = new ArrayList<>(Arrays.asList(values));
        Collections.sort(list);
        return list;
    }

    private static void unset(String name) {
        // Deletes by fparamname, so every row of that name goes, not only one.
        DB.execute(DBRoute.of("sys"), "delete from t_task_paramcontrol where fparamname = ?", new Object[]{name});
    }
}
