/*
 * Tests the image service against a GxhcServer stub that checks a shared symbol. setUp starts the
 * stub with that value, enables the GXHC system at the stub's URL and stores the same value as the
 * GXSYMBOL parameter, so requests pass only when the two agree. The tests cover the workflow
 * started on record creation, view, rescan, the refused cancel, delete, and unknown barcodes. The
 * last test checks how params built by SiitParamsHelper serialize a custom Service to XML.
 */
package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageSysSetup.SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.siit.image.wscommon.obj.base.Service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.imageplatform.helper.SiitParamsHelper;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.ParamsSiit;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.stubs.servers.GxhcServer;
import kd.bos.stubs.servers.ImageStore;

/** Issue 6: the image service's jobs with GXHC (国信合成) enabled, against the GXHC replacement server. */
class GxhcJobsTest {
    private GxhcServer server;

    @BeforeEach
    void setUp() {
        server = new GxhcServer("gx-secret");
        ImageSysSetup.enable("GXHC", "国信合成", server.url(), null);
        // The params table is cleared before saving so that GXSYMBOL has exactly one row.
        DB.execute(DBRoute.of("sys"), "delete from t_bos_imageparamsconfig");
        ImageServiceJobsTest.save("bos_imageparamsconfig", "key", "GXSYMBOL", "value", "gx-secret");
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
        // Creation must record exactly one operation on the stub, startWorkFlow.
        assertEquals("[startWorkFlow]", image.operations.toString());
    }

    @Test
    void viewRescanCancelAndDelete() {
        ImageSysSetup.scanned("1001", "GX-1", "2");
        // The view URL carries the barcode, user account 1 and an empty evaluation parameter.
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
        // For a barcode the stub no longer knows, view returns null while rescan throws with a
        // message naming the barcode.
        assertNull(SERVICE.viewPhoto("GX-2", "1", "张三"));
        KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.imageRscan("GX-2", "x", "1"));
        assertEquals("国信退回重扫影像失败：条码GX-2不存在", e.getMessage());
    }

    /** A service holding a list of codes, a decimal, and a constant of its own type. */
    public static class CodesService implements Service {
        /**
         * A static constant of the same type. The expected XML below contains only the two
         * instance fields.
         */
        static final CodesService NONE = new CodesService();
        /**
         * Each list element is expected as its own code element inside codes.
         */
        private List<String> codes = Arrays.asList("A1", "B2");
        /**
         * Expected as its plain text 12.50, keeping the scale.
         */
        private BigDecimal amount = new BigDecimal("12.50");
    }

    @Test
    void paramsWriteListElementsAndDecimalsAsText() throws Exception {
        // The services list of the built params is replaced with a single CodesService before
        // serializing.
        ParamsSiit params = new SiitParamsHelper().buildRescanParams(new NoticeImageSys2RescanInfo());
        params.getServerbody().setServices(Collections.<Service>singletonList(new CodesService()));
        String xml = params.toXml();
        assertTrue(xml.contains("<service><codes><code>A1</code><code>B2</code></codes><amount>12.50</amount></service>"), xml);
    }
}
