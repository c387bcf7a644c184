package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageSysSetup.SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.stubs.servers.GxhcServer;
import kd.bos.stubs.servers.ImageStore;

/** Issue 6: the image service's jobs with GXHC (国信合成) enabled, against the GXHC replacement server. */
class GxhcJobsTest {
    private GxhcServer server;

    @BeforeEach
    void setUp() {
        server = new GxhcServer();
        ImageSysSetup.enable("GXHC", "国信合成", server.url(), null);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    @Test
    void createImageInfoStartsTheWorkflow() {
        ImageSysSetup.strategy();
        assertEquals("IMBN-5001", ImageServiceHelper.createImageInfo(ImageSysSetup.bill("5001")));
        ImageStore.Image image = ImageStore.get("IMBN-5001");
        assertEquals("BN-5001", image.data.get("billcode"));
        assertEquals("13800000000", image.data.get("useraccount"));
        assertEquals("100000", image.data.get("branchcode"));
        assertEquals("[startWorkFlow]", image.operations.toString());
    }

    @Test
    void viewRescanCancelAndDelete() {
        ImageSysSetup.scanned("1001", "GX-1", "2");
        assertEquals(server.url() + "/SiitFrameWs/imageView.html?barcode=GX-1&useraccount=1&evaluation=",
                SERVICE.viewPhoto("GX-1", "1", "张三"));

        assertEquals("1", SERVICE.imageRscan("GX-1", "影像模糊", "1"));
        assertEquals(ImageStore.REJECTED, ImageStore.get("GX-1").state);
        KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.cancelRescan("GX-1", "误退", "1"));
        assertEquals("国信合成影像系统不支持取消影像退回重扫！", e.getMessage());

        assertEquals("success", SERVICE.deleteImage("GX-1", "张三", "delete"));
        assertNull(ImageStore.get("GX-1"));
    }

    @Test
    void unknownNumberIsRefused() {
        ImageSysSetup.scanned("1002", "GX-2", "2");
        ImageStore.remove("GX-2");
        assertNull(SERVICE.viewPhoto("GX-2", "1", "张三"));
        KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.imageRscan("GX-2", "x", "1"));
        assertEquals("国信退回重扫影像失败：条码GX-2不存在", e.getMessage());
    }
}
