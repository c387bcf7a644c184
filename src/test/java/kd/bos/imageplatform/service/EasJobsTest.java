/*
 * Runs the image service against an EasServer stub that accepts logins only with the username and
 * password given when it starts. One stub serves the whole class. Before each test, setUp wipes
 * the external ERP, params and failure-queue tables and rebuilds them: an image system linked to
 * an external ERP row, a bas_easconfig pointing at the stub's port, the SOAP namespace params, and
 * an external person mapping for user 1. The tests cover raw Axis2 RPC calls, view, rescan and
 * cancel over a session, delete through the message queue, and the failure rows the queue writes.
 */
package kd.bos.imageplatform.service;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static kd.bos.imageplatform.service.ImageSysSetup.SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.stubs.servers.EasServer;
import kd.bos.stubs.servers.ImageStore;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

/** Issue 6: the image service's jobs with EAS as the external ERP, against the EAS replacement server. */
class EasJobsTest {
    /**
     * Static because the stub is started once in BeforeAll and shared by every test. Tests rely on
     * the per-test database reset, not on a fresh stub.
     */
    private static EasServer server;

    @BeforeAll
    static void start() {
        server = new EasServer("kduser", "kd123");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void setUp() {
        // These tables are emptied first so that the saves below, and the unfiltered queryOne on
        // task_mq_faile, see only this test's rows.
        for (String table : new String[]{"t_bas_externalerp", "t_bos_imageparamsconfig", "t_task_mq_faile"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        // The ERP row is saved inline and its id is passed as the externalerp value, which links
        // the image system to it.
        ImageSysSetup.enable("EAS", "EAS影像", null, null, "externalerp", save("bas_externalerp", "number", "EAS").getString("id"));
        // Uses the password the stub accepts. Tests call easConfig again with a wrong password to
        // make login fail.
        easConfig("kd123");
        // Flat key/value pairs. The loop below steps by two, so the array length must stay even.
        String[] params = {"EASWLOGIN", "http://login.webservice.bos.kingdee.com", "EASXMLSI", "http://www.w3.org/2001/XMLSchema-instance",
                "EASXMLSA", "http://www.w3.org/2001/XMLSchema", "EASSCEN", "http://schemas.xmlsoap.org/soap/envelope",
                "EASXEND", "http://schemas.xmlsoap.org/soap/encoding"};
        for (int i = 0; i < params.length; i += 2) {
            save("bos_imageparamsconfig", "key", params[i], "value", params[i + 1]);
        }
        // Maps platform user 1 to external person easP001. This id appears as easuserid in view
        // URLs and as rescanUser on the stub.
        Map<String, String> person = new HashMap<>();
        person.put("id", "easP001");
        person.put("name", "张三");
        SysIntegrationServiceHelper.setExternalData(1L, "bos_person", "1", person);
    }

    private static void easConfig(String password) {
        // Deleting first keeps a single config row, so a second call replaces the password rather
        // than adding a competing row.
        DB.execute(DBRoute.of("sys"), "delete from t_bas_easconfig");
        save("bas_easconfig", "ip", "127.0.0.1", "port", server.port(), "username", "kduser", "password", password,
                "solution", "eas", "datacenter", "dc01", "language", "L2", "dbtype", "0");
    }

    @Test
    void axis2RpcCallsImageReady() throws Exception {
        // Logs in through the client directly to obtain the session id that the raw RPC calls must
        // carry.
        String sessionId = new EasWebServiceClient().callMethodForEASLogin().getSessionId();
        String url = server.url() + "/ormrpc/services/WSSSCImageBaseServiceFacade";
        ImageStore.create("EA-1");
        // The SynEasImageMap field in the JSON argument selects the action. viewImage returns a
        // URL built from imagenumber and easuserid.
        assertEquals(server.url() + "/easweb/imageView.jsp?imagenumber=EA-1&easuserid=e1", Axis2RpcCallInterface.invoke(url,
                new Object[]{"{\"SynEasImageMap\":\"viewImage\",\"imagenumber\":\"EA-1\",\"easuserid\":\"e1\"}"},
                "http://webservice.ssc.eas", "imageReady", String.class, sessionId));
        // The overload without a return type is used for deleteImage; its effect is checked on the
        // store instead.
        Axis2RpcCallInterface.invoke(url, new Object[]{"{\"SynEasImageMap\":\"deleteImage\",\"imagenumber\":\"EA-1\"}"},
                "http://webservice.ssc.eas", "imageReady", sessionId);
        assertNull(ImageStore.get("EA-1"));

        // Here SynEasImageMap carries its own name as the value, which creates the image with the
        // given billid. The raw SOAP answer carries 1 in imageReadyReturn.
        String answer = new EasWebServiceClient().ImageReady(new Object[]{"{\"SynEasImageMap\":\"SynEasImageMap\",\"imagenumber\":\"EA-9\",\"billid\":\"1009\"}"},
                url, sessionId);
        assertTrue(answer.contains(">1</imageReadyReturn>"), answer);
        assertEquals("1009", ImageStore.get("EA-9").data.get("billid"));
    }

    @Test
    void viewRescanAndCancelWithTheSession() {
        ImageSysSetup.scanned("1001", "EA-1", "2");
        assertEquals(server.url() + "/easweb/imageView.jsp?imagenumber=EA-1&easuserid=easP001", SERVICE.viewPhoto("EA-1", "1", "张三"));

        assertEquals("1", SERVICE.imageRscan("EA-1", "影像模糊", "1"));
        assertEquals(ImageStore.REJECTED, ImageStore.get("EA-1").state);
        assertEquals("easP001", ImageStore.get("EA-1").data.get("rescanUser"));
        // Cancel returns the stub image to SCANNED.
        assertEquals("1", SERVICE.cancelRescan("EA-1", "误退", "1"));
        assertEquals(ImageStore.SCANNED, ImageStore.get("EA-1").state);

        // With a wrong password the login fails, so rescan throws and neither the stub state nor
        // the local state 2 changes.
        easConfig("wrong");
        KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.imageRscan("EA-1", "影像模糊", "1"));
        assertEquals("postEAS退扫同步失败：会话无效，请重新登录", e.getMessage());
        assertEquals(ImageStore.SCANNED, ImageStore.get("EA-1").state);
        assertEquals("2", ImageSysSetup.state("EA-1"));
    }

    @Test
    void aSystemLinkedToEasUnderItsOwnNumberSyncsTheBillsImageRecord() {
        // This system is enabled under the number EASIMG but linked to a new external ERP row
        // numbered EAS. The test expects the calls to reach the stub all the same.
        ImageSysSetup.enable("EASIMG", "EAS影像", null, null, "externalerp", save("bas_externalerp", "number", "EAS").getString("id"));
        ImageSysSetup.strategy();
        String number = ImageServiceHelper.createImageInfo(ImageSysSetup.bill("1005"));
        assertEquals("1005", ImageStore.get(number).data.get("billid"));
        // Sets every mapping row to state 2 so that view, rescan and delete treat the newly
        // created image as scanned.
        DB.execute(DBRoute.of("sys"), "update t_task_billimagemap set fimagestate = '2'");
        assertEquals(server.url() + "/easweb/imageView.jsp?imagenumber=" + number + "&easuserid=easP001", SERVICE.viewPhoto(number, "1", "张三"));
        assertEquals("1", SERVICE.imageRscan(number, "影像模糊", "1"));
        assertEquals(ImageStore.REJECTED, ImageStore.get(number).state);
        assertEquals("success", SERVICE.deleteImage(number, "张三", "delete"));
        assertNull(ImageStore.get(number));
    }

    @Test
    void aUserWithNoEasPersonIsRefused() {
        ImageSysSetup.scanned("1004", "EA-4", "2");
        // User 2 has no external person mapping. The finally block restores user 1 so that later
        // code on this context acts as user 1 again.
        RequestContext.get().setUserId("2");
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> SERVICE.imageRscan("EA-4", "影像模糊", "2"));
            assertEquals("当前用户未关联EAS人员！", e.getMessage());
            assertEquals(ImageStore.SCANNED, ImageStore.get("EA-4").state);
        } finally {
            RequestContext.get().setUserId("1");
        }
    }

    @Test
    void deleteReachesEasThroughTheQueue() {
        ImageSysSetup.scanned("1002", "EA-2", "2");
        // An empty task_mq_faile afterwards shows that the queued delete reached the stub without
        // a recorded failure.
        assertEquals("success", SERVICE.deleteImage("EA-2", "张三", "delete"));
        assertNull(ImageStore.get("EA-2"));
        assertEquals(0, QueryServiceHelper.query("task_mq_faile", "id", null).size());
    }

    @Test
    void queueRecordsTheFailureWhenTheLoginFails() {
        ImageSysSetup.scanned("1004", "EA-4", "2");
        // With a wrong password the queued delete cannot log in. The caller still gets success,
        // and the failure row carries the queue name and the image number.
        easConfig("wrong");
        assertEquals("success", SERVICE.deleteImage("EA-4", "张三", "delete"));
        DynamicObject row = QueryServiceHelper.queryOne("task_mq_faile", "mqqueue,mqexceptionmsg", null);
        assertEquals("kd.bos.imageplatform.service.image", row.getString("mqqueue"));
        assertEquals("登录EAS系统失败！影像编码：EA-4", row.getString("mqexceptionmsg"));
    }

    @Test
    void queueRecordsTheFailureWhenEveryTryFails() {
        ImageSysSetup.scanned("1003", "EA-3", "2");
        // Removing the stub image makes every delete attempt fail. The filter on mqregion bos
        // picks out the row this queue wrote.
        ImageStore.remove("EA-3");
        assertEquals("success", SERVICE.deleteImage("EA-3", "张三", "delete"));
        DynamicObject row = QueryServiceHelper.queryOne("task_mq_faile", "mqqueue,mqexceptionmsg",
                new QFilter[]{new QFilter("mqregion", "=", "bos")});
        assertEquals("kd.bos.imageplatform.service.image", row.getString("mqqueue"));
        assertTrue(row.getString("mqexceptionmsg").contains("EA-3"), row.getString("mqexceptionmsg"));
    }
}
