/*
 * Exercises the image service against a DkwsLinuxServer stub for the scan-home, view, rescan,
 * delete and cancel-rescan calls. Each test starts its own stub and registers its URL through
 * ImageSysSetup.enable, together with a notice-helper class name. ImageSysSetup.scanned seeds a
 * bill-to-image mapping with a state before the service is called. The assertions read both the
 * service's answer and the stub's ImageStore, so the local state column and the remote image
 * record are checked together.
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
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.helper.NoticeImageSysHelper_DKWS_LINUX;
import kd.bos.imageplatform.helper.NoticeImageSysHelper_EXT_DKWS_LINUX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.servers.DkwsLinuxServer;
import kd.bos.stubs.servers.ImageStore;

/** The image service's jobs with DKWS on Linux enabled through bas_imageconfig.imageplugin. */
class DkwsLinuxJobsTest {
    private DkwsLinuxServer server;

    @BeforeEach
    void setUp() {
        // The server is created before enable because enable registers its URL.
        server = new DkwsLinuxServer();
        ImageSysSetup.enable("DKWS_LINUX", "道可维斯", server.url(), NoticeImageSysHelper_DKWS_LINUX.class.getName());
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, including a failing one, so no stub outlives its test.
        server.close();
    }

    @Test
    void scanHomeUrlAlsoThroughTheExtensionPlugin() {
        assertEquals(server.url() + "/Scan/Home.html?UserID=zhangsan&ScanLocation=BJ",
                SERVICE.getScanHomeUrl("zhangsan", "BJ", true, false, false, "zh_CN"));
        // Enables again under a different number with the extension helper class, so the second
        // call checks that the URL keeps the same shape through that plugin.
        ImageSysSetup.enable("EXT_DKWS_LINUX", "道可维斯", server.url(), NoticeImageSysHelper_EXT_DKWS_LINUX.class.getName());
        assertTrue(SERVICE.getScanHomeUrl("lisi", "SH", true, false, false, "zh_CN").endsWith("UserID=lisi&ScanLocation=SH"));
    }

    @Test
    void viewUrlOfOneSeveralAndOnMobile() {
        ImageSysSetup.scanned("1001", "DK-1", "2");
        ImageSysSetup.scanned("1002", "DK-2", "2");
        assertEquals(server.url() + "/Views.html?BillNo=DK-1", view("1001", false).getUrl());
        // The string overload takes comma-joined image numbers and answers with a BillNos query
        // rather than BillNo.
        assertEquals(server.url() + "/Views.html?BillNos=DK-1,DK-2", SERVICE.viewPhoto("DK-1,DK-2", "1", "张三"));
        // With mobile set, the page becomes phoneViews.html and the parameter is BillNos even for
        // a single image.
        assertEquals(server.url() + "/phoneViews.html?BillNos=DK-2", view("1002", true).getUrl());

        // The image is removed from the stub while the local mapping remains. The next view then
        // comes back with a null URL and a message naming the number, and no exception is thrown.
        ImageStore.remove("DK-2");
        ViewImageVo unknown = view("1002", false);
        assertNull(unknown.getUrl());
        assertTrue(unknown.getMessage().contains("影像编码不存在：DK-2"), unknown.getMessage());
    }

    @Test
    void rescanRejectsTheImage() {
        ImageSysSetup.scanned("1003", "DK-3", "2");
        assertEquals("1", SERVICE.imageRscan("DK-3", "影像模糊", "1"));
        // A successful rescan moves the local mapping from the seeded state 2 to state 3.
        assertEquals("3", ImageSysSetup.state("DK-3"));
        assertEquals(ImageStore.REJECTED, ImageStore.get("DK-3").state);
        assertTrue(ImageStore.get("DK-3").operations.contains("reject:影像模糊"));

        ImageSysSetup.scanned("1007", "DK-7", "2");
        // A reason containing &, +, a space and % must reach the stub exactly as written, so the
        // request has to carry these characters unchanged.
        assertEquals("1", SERVICE.imageRscan("DK-7", "缺页&发票+1 50%", "1"));
        assertTrue(ImageStore.get("DK-7").operations.contains("reject:缺页&发票+1 50%"));
    }

    @Test
    void deleteDestroysTheImageAndRecordsAFailure() {
        ImageSysSetup.scanned("1004", "DK-4", "2");
        assertEquals("success", SERVICE.deleteImage("DK-4", "张三", null));
        assertNull(ImageStore.get("DK-4"));
        // A successful delete also removes the local mapping row, so state returns null.
        assertNull(ImageSysSetup.state("DK-4"));

        ImageSysSetup.scanned("1005", "DK-5", "2");
        // With the stub image already gone, delete still answers success. The failure shows only
        // as a bas_imageerrorinfo row with operation 1.
        ImageStore.remove("DK-5");
        assertEquals("success", SERVICE.deleteImage("DK-5", "张三", null));
        assertEquals("1", QueryServiceHelper.queryOne("bas_imageerrorinfo", "operation",
                new QFilter[]{new QFilter("imagenumber", "=", "DK-5")}).getString("operation"));
    }

    @Test
    void cancelRescanIsRefused() {
        // Seeded in state 3 so the last check proves that the refused cancel leaves the state
        // untouched.
        ImageSysSetup.scanned("1006", "DK-6", "3");
        KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.cancelRescan("DK-6", "撤回", "1"));
        assertEquals("道可维斯不支持影像取消退扫。", e.getMessage());
        assertEquals("3", ImageSysSetup.state("DK-6"));
    }

    /**
     * Builds a view request for user 1 and passes it to the VO overload of viewPhoto. The mobile
     * flag picks the phone page.
     */
    private static ViewImageVo view(String billId, boolean mobile) {
        ViewImageVo vo = new ViewImageVo();
        vo.setBillId(billId);
        vo.setUserId("1");
        vo.setUserName("张三");
        vo.setMobile(mobile);
        return SERVICE.viewPhoto(vo);
    }
}
