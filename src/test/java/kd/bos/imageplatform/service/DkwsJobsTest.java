/*
 * Each test starts a new DkwsServer, enables the image system at its URL through ImageSysSetup,
 * and closes the server in tearDown. Calls go through the shared SERVICE. ImageSysSetup.scanned
 * seeds a bill-image record with a state, and the tests compare the server's ImageStore entry with
 * that local state. A refusal surfaces as a KDBizException that wraps the server's reply, and the
 * local state is left unchanged.
 */
package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageSysSetup.SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.servers.DkwsServer;
import kd.bos.stubs.servers.ImageStore;

/** Issue 6: the image service's jobs with DKWS enabled, against the DKWS replacement server (over the Axis2 stub). */
class DkwsJobsTest {
    private DkwsServer server;

    @BeforeEach
    void setUp() {
        server = new DkwsServer();
        ImageSysSetup.enable("DKWS", "道可维斯", server.url(), null);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    @Test
    void scanHomeViewAndStartWorkFlow() {
        // Only the user id, location and language reach the scan home URL; the three flags passed
        // add no query parameters here.
        assertEquals(server.url() + "/X-Smart.WebService/ScanHome.aspx?userId=zhangsan&location=HQ&language=zh_CN",
                SERVICE.getScanHomeUrl("zhangsan", "HQ", true, false, false, "zh_CN"));
        ImageSysSetup.scanned("1001", "DK-1", "2");
        // The viewer URL carries the image number and the user id "1", with canRescan=false for an
        // image seeded in state "2".
        assertEquals(server.url() + "/X-Smart.WebImageViewer/ImageViewer.aspx?imageNo=DK-1&userId=1&canRescan=false",
                SERVICE.viewPhoto("DK-1", "1", "张三"));
        assertTrue(SERVICE.startWorkFlow("DK-2", "100", "zhangsan", "1", "BN-1002", "er_x"));
    }

    @Test
    void rescanThenCancel() {
        ImageSysSetup.scanned("1001", "DK-1", "2");
        // A successful rescan returns "1", marks the store entry REJECTED and moves the local
        // state from "2" to "3". Cancel reverses both.
        assertEquals("1", SERVICE.imageRscan("DK-1", "影像模糊", "1"));
        assertEquals(ImageStore.REJECTED, ImageStore.get("DK-1").state);
        assertEquals("3", ImageSysSetup.state("DK-1"));
        assertEquals("1", SERVICE.cancelRescan("DK-1", "误退", "1"));
        assertEquals(ImageStore.SCANNED, ImageStore.get("DK-1").state);
        assertEquals("2", ImageSysSetup.state("DK-1"));
    }

    @Test
    void rescanAndCancelRefusedByDkws() {
        ImageSysSetup.scanned("1001", "DK-1", "2");
        // With the image gone from the store, the server reports an unknown image number.
        // Recreating it as REJECTED gets the rescan refused on state instead. Through both
        // failures the local state stays at "2".
        ImageStore.remove("DK-1");
        KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.imageRscan("DK-1", "x", "1"));
        assertEquals("退回重扫失败！调用影像系统webservice提示影像编码不存在！", e.getMessage());
        ImageStore.create("DK-1").state = ImageStore.REJECTED;
        e = assertThrows(KDBizException.class, () -> SERVICE.imageRscan("DK-1", "x", "1"));
        assertEquals("退回重扫失败！调用影像系统webservice提示失败(当前状态不允许退扫)！", e.getMessage());
        assertEquals("2", ImageSysSetup.state("DK-1"));

        // Locally the image is seeded at "3", but the server holds it as SCANNED, so cancel is
        // refused and the local "3" is kept.
        ImageSysSetup.scanned("1002", "DK-2", "3");
        ImageStore.get("DK-2").state = ImageStore.SCANNED;
        e = assertThrows(KDBizException.class, () -> SERVICE.cancelRescan("DK-2", "x", "1"));
        assertEquals("取消退回重扫失败！调用影像系统webservice提示当前状态不允许退扫！", e.getMessage());
        assertEquals("3", ImageSysSetup.state("DK-2"));
    }

    @Test
    void deleteDestroysTheImageAndRecordsAFailure() {
        ImageSysSetup.scanned("1001", "DK-1", "2");
        // Delete removes both the store entry and the local record.
        assertEquals("success", SERVICE.deleteImage("DK-1", "张三", "delete"));
        assertNull(ImageStore.get("DK-1"));
        assertNull(ImageSysSetup.state("DK-1"));

        ImageSysSetup.scanned("1003", "DK-3", "2");
        // With the image already missing from the store, delete still reports success, and an
        // error-info row with operation "1" is written for that image number.
        ImageStore.remove("DK-3");
        assertEquals("success", SERVICE.deleteImage("DK-3", "张三", "delete"));
        assertEquals("1", QueryServiceHelper.queryOne("bas_imageerrorinfo", "operation",
                new QFilter[]{new QFilter("imagenumber", "=", "DK-3")}).getString("operation"));
    }
}
