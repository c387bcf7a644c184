package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.servers.DkwsServer;
import kd.bos.stubs.servers.ImageStore;

/** Issue 6: the image service's jobs with DKWS enabled, against the DKWS replacement server. */
class DkwsJobsTest {
    private static DkwsServer server;
    private final ImageServiceImpl service = new ImageServiceImpl();

    @BeforeAll
    static void start() {
        server = new DkwsServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void setUp() {
        for (String table : new String[]{"t_task_billimagemap", "t_bas_imageconfig", "t_bas_imageerrorinfo"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        ImageStore.clear();
        enable("DKWS", "道可维斯", server.url(), null);
    }

    /** The platform's part: that image system is the enabled one (the cached choice is cleared as a config save does). */
    static void enable(String number, String name, String url, Object externalErp) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
        config.set("number", number);
        config.set("simplename", name);
        config.set("enable", "A");
        config.set("imageurl", url);
        config.set("externalerp", externalErp);
        SaveServiceHelper.save(new DynamicObject[]{config});
        BosImageDistributeSessionCache.remove("enableImgSys");
        BosImageDistributeSessionCache.remove("hasEnableImgSys");
    }

    /** A task_billimagemap row of a bill with that image number and state. */
    static void record(String imageNo, String state) {
        save("task_billimagemap", "imagenumber", imageNo, "billid", "B" + imageNo, "billnumber", "BX-" + imageNo,
                "billtype", "er_dailyreimbursebill", "creatororgid", "100000", "imagestate", state);
    }

    static String state(String imageNo) {
        return QueryServiceHelper.queryOne("task_billimagemap", "imagestate",
                new QFilter[]{new QFilter("imagenumber", "=", imageNo)}).getString("imagestate");
    }

    @Test
    void scanHomeViewAndStartWorkFlow() {
        assertEquals(server.url() + "/X-Smart.WebService/ScanHome.aspx?userId=zhangsan&location=HQ&language=zh_CN",
                service.getScanHomeUrl("zhangsan", "HQ", true, false, false, "zh_CN"));
        record("DK-1", "2");
        ImageStore.create("DK-1");
        assertEquals(server.url() + "/X-Smart.WebService/ViewImage.aspx?imageNo=DK-1&userId=1&canRescan=false",
                service.viewPhoto("DK-1", "1", "张三"));
        assertTrue(service.startWorkFlow("DK-2", "100", "administrator", "1", "BX-2", "er_dailyreimbursebill"));
    }

    @Test
    void rescanThenCancel() {
        record("DK-1", "2");
        ImageStore.create("DK-1").state = ImageStore.SCANNED;
        assertEquals("1", ImageServiceNewHelper.imageRescan("DK-1", "影像模糊", "1", 1));
        assertEquals(ImageStore.REJECTED, ImageStore.get("DK-1").state);
        assertEquals("3", state("DK-1"));
        assertEquals("1", service.cancelRescan("DK-1", "误退", "1"));
        assertEquals(ImageStore.SCANNED, ImageStore.get("DK-1").state);
        assertEquals("2", state("DK-1"));
    }

    @Test
    void rescanAndCancelRefusedByDkws() {
        record("DK-1", "2");
        KDBizException e = assertThrows(KDBizException.class, () -> ImageServiceNewHelper.imageRescan("DK-1", "x", "1", 1));
        assertEquals("退回重扫失败！调用影像系统webservice提示影像编码不存在！", e.getMessage());
        ImageStore.create("DK-1").state = ImageStore.REJECTED;
        e = assertThrows(KDBizException.class, () -> ImageServiceNewHelper.imageRescan("DK-1", "x", "1", 1));
        assertEquals("退回重扫失败！调用影像系统webservice提示失败(当前状态不允许退扫)！", e.getMessage());
        assertEquals("2", state("DK-1"));

        record("DK-2", "3");
        ImageStore.create("DK-2");
        e = assertThrows(KDBizException.class, () -> service.cancelRescan("DK-2", "x", "1"));
        assertEquals("取消退回重扫失败！调用影像系统webservice提示当前状态不允许退扫！", e.getMessage());
        assertEquals("3", state("DK-2"));
    }

    @Test
    void deleteDestroysTheImage() {
        record("DK-1", "0");
        ImageStore.create("DK-1");
        assertEquals("success", ImageServiceHelper.deleteImage("DK-1", "administrator", "delete"));
        assertNull(ImageStore.get("DK-1"));
        assertEquals(0, QueryServiceHelper.query("bas_imageerrorinfo", "id", null).size());

        record("DK-3", "0");
        assertEquals("success", ImageServiceHelper.deleteImage("DK-3", "administrator", "delete"));
        assertEquals("1", QueryServiceHelper.queryOne("bas_imageerrorinfo", "operation",
                new QFilter[]{new QFilter("imagenumber", "=", "DK-3")}).getString("operation"));
    }
}
