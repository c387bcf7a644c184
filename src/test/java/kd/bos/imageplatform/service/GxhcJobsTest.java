package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.DkwsJobsTest.enable;
import static kd.bos.imageplatform.service.DkwsJobsTest.record;
import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.servers.GxhcServer;
import kd.bos.stubs.servers.ImageStore;

/** Issue 6: the image service's jobs with GXHC (国信合成) enabled, against the GXHC replacement server. */
class GxhcJobsTest {
    private static GxhcServer server;
    private final ImageServiceImpl service = new ImageServiceImpl();

    @BeforeAll
    static void start() {
        server = new GxhcServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void setUp() {
        for (String table : new String[]{"t_task_billimagemap", "t_bas_imageconfig", "t_bas_imageerrorinfo", "t_bas_imagestrategy",
                "t_bas_imastrategyorg", "t_bas_imastrategybill", "t_meta_formdesign", "t_org_org", "t_sec_user"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        ImageStore.clear();
        enable("GXHC", "国信合成", server.url(), null);
    }

    @Test
    void createImageInfoStartsTheWorkflow() {
        DynamicObject org = save("bos_org", "number", "100", "name", "华东公司");
        DynamicObject user = save("bos_user", "number", "lisi", "username", "lisi", "name", "李四", "phone", "13900000000");
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bos_imagestrategy");
        strategy.set("number", "IS-1");
        strategy.set("name", new LocaleString("影像策略"));
        strategy.set("enable", "1");
        strategy.set("isgen", "1");
        strategy.set("israndom", "0");
        strategy.set("imageprefix", "GX");
        strategy.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        strategy.getDynamicObjectCollection("billtype").addNew()
                .set("fbasedataid", save("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单"));
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        ImageInfo bill = new ImageInfo();
        bill.setBillId("5001");
        bill.setBillNo("BX-501");
        bill.setBilltype("er_dailyreimbursebill");
        bill.setOrgId(org.getString("id"));
        bill.setCreator(user.getString("id"));

        assertEquals("GXBX-501", ImageServiceHelper.createImageInfo(bill));
        ImageStore.Image image = ImageStore.get("GXBX-501");
        assertEquals("BX-501", image.data.get("billcode"));
        assertEquals("13900000000", image.data.get("useraccount"));
        assertEquals("100000", image.data.get("branchcode"));
        assertEquals("[startWorkFlow]", image.operations.toString());
    }

    @Test
    void viewRescanCancelAndDelete() {
        record("GX-1", "2");
        ImageStore.create("GX-1");
        assertEquals(server.url() + "/SiitFrameWs/imageView.html?barcode=GX-1&useraccount=1&evaluation=",
                service.viewPhoto("GX-1", "1", "张三"));

        assertEquals("1", ImageServiceNewHelper.imageRescan("GX-1", "影像模糊", "1", 1));
        assertEquals(ImageStore.REJECTED, ImageStore.get("GX-1").state);
        KDBizException e = assertThrows(KDBizException.class, () -> service.cancelRescan("GX-1", "误退", "1"));
        assertEquals("国信合成影像系统不支持取消影像退回重扫！", e.getMessage());

        record("GX-3", "0");
        ImageStore.create("GX-3");
        assertEquals("success", ImageServiceHelper.deleteImage("GX-3", "administrator", "delete"));
        assertNull(ImageStore.get("GX-3"));
    }

    @Test
    void unknownNumberIsRefused() {
        record("GX-2", "2");
        assertNull(service.viewPhoto("GX-2", "1", "张三"));
        KDBizException e = assertThrows(KDBizException.class, () -> ImageServiceNewHelper.imageRescan("GX-2", "x", "1", 1));
        assertEquals("国信退回重扫影像失败：条码GX-2不存在", e.getMessage());
    }
}
