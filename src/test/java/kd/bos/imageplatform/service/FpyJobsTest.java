/*
 * Covers the image service against an FpyServer stub that issues tokens for one client id and
 * secret. Each test starts a fresh stub and enables the FPY system with matching credentials.
 * enable can be called again mid-test with another number, plugin or secret to switch the
 * configuration. Besides scan-home, view, rescan, audit and delete, the tests check that creating
 * image records pushes bill data to the stub, one at a time and in batch. They also check that a
 * refused push is written to bas_imageerrorinfo instead of failing the call.
 */
package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageSysSetup.SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.helper.NoticeImageSysHelper_EXT_FPY;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stubs.servers.FpyServer;
import kd.bos.stubs.servers.ImageStore;

/** The image service's jobs with FPY (发票云) enabled; the integration platform gives nothing, so requests go direct. */
class FpyJobsTest {
    private FpyServer server;

    @BeforeEach
    void setUp() {
        // The client id and secret here must match the values enable passes. A mismatch makes
        // token requests fail, as the end of the first test shows.
        server = new FpyServer("kd-client", "kd-secret");
        enable("FPY", null, "kd-secret");
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    /**
     * Passes clientid and clientsecret as extra key/value pairs. plugin may be null, as it is for
     * FPY.
     */
    private void enable(String number, String plugin, String secret) {
        ImageSysSetup.enable(number, "发票云", server.url(), plugin, "clientid", "kd-client", "clientsecret", secret);
    }

    @Test
    void scanHomeUrlRenewsAStaleTokenOnce() {
        assertTrue(SERVICE.getScanHomeUrl("1", "", false, false, false, "zh_CN").startsWith(server.url() + "/imgsys/home?language="));
        // The token is cached per user under imageFPYToken_ followed by the user id, which is 1
        // here.
        String token = BosImageDistributeSessionCache.get("imageFPYToken_1");
        // Expiring the stub's tokens makes the cached one stale. The next call must still succeed,
        // and the cache must then hold a different token, so a renewal took place.
        server.expireTokens();
        assertTrue(SERVICE.getScanHomeUrl("1", "", false, false, false, "zh_CN").startsWith(server.url() + "/imgsys/home"));
        assertNotEquals(token, BosImageDistributeSessionCache.get("imageFPYToken_1"));

        enable("EXT_FPY", NoticeImageSysHelper_EXT_FPY.class.getName(), "kd-secret");
        assertTrue(SERVICE.getScanHomeUrl("1", "", false, false, false, "zh_CN").startsWith(server.url()));
        // With a wrong secret no token can be obtained, and the service throws with a message
        // containing the token-failure text.
        enable("FPY", null, "wrong-secret");
        KDException e = assertThrows(KDException.class, () -> SERVICE.getScanHomeUrl("1", "", false, false, false, "zh_CN"));
        assertTrue(e.getMessage().contains("获取token失败"), e.getMessage());
    }

    @Test
    void viewUrl() {
        ImageSysSetup.scanned("2001", "FP-1", "2");
        ViewImageVo vo = new ViewImageVo();
        vo.setBillId("2001");
        vo.setUserId("1");
        assertEquals(server.url() + "/imgsys/view?scanBillNo=FP-1", SERVICE.viewPhoto(vo).getUrl());

        // When the public image URL parameter is set, mobile views use it with the h5 path and a
        // language suffix. The finally block clears the parameter so that other tests get the
        // stub's URL.
        vo.setMobile(true);
        SystemParamServiceHelper.setAppParameter("18XSXYEL8//U", 100000L, "publicimageurl", "https://img.example.com");
        try {
            assertEquals("https://img.example.com/imgsys/h5/view?scanBillNo=FP-1&language=zh_CN", SERVICE.viewPhoto(vo).getUrl());
        } finally {
            SystemParamServiceHelper.setAppParameter("18XSXYEL8//U", 100000L, "publicimageurl", null);
        }
    }

    @Test
    void rescanAndCancelRescan() {
        ImageSysSetup.scanned("2002", "FP-2", "2");
        assertEquals("1", SERVICE.imageRscan("FP-2", "缺少发票", "1"));
        assertEquals("3", ImageSysSetup.state("FP-2"));
        assertEquals(ImageStore.REJECTED, ImageStore.get("FP-2").state);
        assertEquals("1", SERVICE.cancelRescan("FP-2", "已补齐", "1"));
        assertEquals("2", ImageSysSetup.state("FP-2"));
        assertEquals(ImageStore.SCANNED, ImageStore.get("FP-2").state);
    }

    @Test
    void deleteAndAudit() {
        ImageSysSetup.scanned("2003", "FP-3", "2");
        ImageInfo audited = new ImageInfo();
        audited.setImageNo("FP-3");
        // On success auditImage returns the very object it was given, and the stub records
        // reviewed as true.
        assertSame(audited, SERVICE.auditImage(audited));
        assertEquals("true", ImageStore.get("FP-3").data.get("reviewed"));

        assertEquals("success", SERVICE.deleteImage("FP-3", "张三", null));
        assertNull(ImageStore.get("FP-3"));
        // Once the image has been deleted, auditing it yields null instead of throwing.
        assertNull(SERVICE.auditImage(audited));
    }

    @Test
    void creatingRecordsPushesThemOneAndBatch() {
        // With the numbering set up by ImageSysSetup.strategy, bill 3001 yields image number
        // IMBN-3001.
        ImageSysSetup.strategy();
        assertEquals("IMBN-3001", SERVICE.CreateImageInfo(ImageSysSetup.bill("3001")));
        ImageStore.Image pushed = ImageStore.get("IMBN-3001");
        assertEquals("3001", pushed.data.get("fbillId"));
        assertEquals("张三", pushed.data.get("fapplyUserName"));
        assertEquals("费用报销单", pushed.data.get("fbillTypeDes"));

        // Batch creation pushes each bill, and the stub logs erpBillPush against each image.
        SERVICE.createImageInfoBatch(new ArrayList<>(Arrays.asList(ImageSysSetup.bill("3002"), ImageSysSetup.bill("3003"))));
        assertEquals("3002", ImageStore.get("IMBN-3002").data.get("fbillId"));
        assertTrue(ImageStore.get("IMBN-3003").operations.contains("erpBillPush"));
    }

    @Test
    void aFailedPushIsRecordedAsAPushError() {
        ImageSysSetup.strategy();
        // IMBN-3004 is created in advance, bound to another bill id, so the stub refuses the push.
        // CreateImageInfo still returns the number, and an error row with operation 2 is written
        // whose text contains 1002.
        ImageStore.create("IMBN-3004").data.put("fbillId", "9999");
        assertEquals("IMBN-3004", SERVICE.CreateImageInfo(ImageSysSetup.bill("3004")));
        DynamicObject error = QueryServiceHelper.queryOne("bas_imageerrorinfo", "operation,errorinfo",
                new QFilter[]{new QFilter("imagenumber", "=", "IMBN-3004")});
        assertEquals("2", error.getString("operation"));
        assertTrue(error.getString("errorinfo").contains("1002"), error.getString("errorinfo"));
    }
}
