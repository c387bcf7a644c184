/*
 * Runs ImageService's jobs against an NgxhcServer started for each test, with the NGXHC config
 * enabled and no plugin registered. Each test seeds bill records through ImageSysSetup, then
 * checks the URLs, the stored images and the record states the service leaves behind.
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
import kd.bos.stubs.servers.ImageStore;
import kd.bos.stubs.servers.NgxhcServer;

/** The image service's jobs with the new-API GXHC (国信合成) system enabled. */
class NgxhcJobsTest {
    private NgxhcServer server;

    @BeforeEach
    void setUp() {
        // The server starts before enable because its URL is written into the config. tearDown
        // closes it after each test.
        server = new NgxhcServer();
        ImageSysSetup.enable("NGXHC", "国信合成", server.url(), null);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    @Test
    void creatingARecordStartsItsFlow() {
        ImageSysSetup.strategy();
        // The "IM" prefix from strategy plus bill number BN-5001.
        assertEquals("IMBN-5001", SERVICE.CreateImageInfo(ImageSysSetup.bill("5001")));
        ImageStore.Image image = ImageStore.get("IMBN-5001");
        // The data the image system received for the new image: the bill number, the username of
        // creator 1, and the number of org 100.
        assertEquals("BN-5001", image.data.get("billcode"));
        assertEquals("zhangsan", image.data.get("operatoruser"));
        assertEquals("100", image.data.get("companycode"));
    }

    @Test
    void scanHomeAndViewUrl() {
        // The scan home URL is built from the configured server URL and the username saved for
        // user 1.
        assertEquals(server.url() + "/siitweb/scan?useraccount=zhangsan",
                SERVICE.getScanHomeUrl("1", "", false, false, false, "zh_CN"));
        ImageSysSetup.scanned("5002", "GX-2", "2");
        ViewImageVo vo = new ViewImageVo();
        vo.setBillId("5002");
        vo.setUserId("1");
        assertEquals(server.url() + "/siitweb/view?barcode=GX-2&useraccount=zhangsan", SERVICE.viewPhoto(vo).getUrl());
    }

    @Test
    void rescanAndDelete() {
        ImageSysSetup.scanned("5003", "GX-3", "2");
        // The call answers "1". It moves the record to state "3" and the stored image to REJECTED.
        assertEquals("1", SERVICE.imageRscan("GX-3", "缺页", "1"));
        assertEquals("3", ImageSysSetup.state("GX-3"));
        assertEquals(ImageStore.REJECTED, ImageStore.get("GX-3").state);

        // The delete answers "success" and removes the image from the store.
        assertEquals("success", SERVICE.deleteImage("GX-3", "张三", null));
        assertNull(ImageStore.get("GX-3"));
    }

    @Test
    void cancelRescanIsRefused() {
        ImageSysSetup.scanned("5004", "GX-4", "3");
        // The service refuses to cancel a rescan for this system with a KDBizException, and the
        // record keeps state "3".
        KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.cancelRescan("GX-4", "撤回", "1"));
        assertTrue(e.getMessage().contains("国信合成影像系统不支持取消影像退回重扫！"), e.getMessage());
        assertEquals("3", ImageSysSetup.state("GX-4"));
    }
}
