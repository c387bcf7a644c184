/*
 * Shared setup for the image-system job tests. enable wipes the image tables, the image store and
 * a few cached keys, saves one enabled image config and user 1, and registers a plugin helper when
 * a plugin is given. strategy saves a numbering strategy for org 100 and keeps that org's id in a
 * static field. bill reads that field, so strategy has to run before bill. scanned and state write
 * and read back task_billimagemap rows.
 */
package kd.bos.imageplatform.service;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.servers.ImageStore;

/** The platform's part shared by the DKWS_LINUX, FPY and NGXHC job tests. */
final class ImageSysSetup {
    /**
     * Looked up once when the class loads; the tests reach it through a static import.
     */
    static final ImageService SERVICE = (ImageService) ServiceFactory.getService(ImageService.class);

    /** Clears the tables and the store, and enables that system at url (its plugin registered as a config save does). */
    static void enable(String number, String name, String url, String plugin, String... more) {
        // Every row of these four tables is deleted, so each test starts with exactly one config
        // and one user. Without deleting t_sec_user, user 1 would be saved again on top of an
        // earlier test's copy.
        for (String table : new String[]{"t_task_billimagemap", "t_bas_imageconfig", "t_bas_imageerrorinfo", "t_sec_user"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        // Images left in the store by an earlier test would otherwise still answer for their
        // numbers.
        ImageStore.clear();
        // Alternating field name and value, the form ImageServiceJobsTest.save takes. The caller's
        // extra pairs in more are appended after these.
        String[] values = {"number", number, "simplename", name, "imageurl", url, "imageplugin", plugin, "enable", "A"};
        DynamicObject config = ImageServiceJobsTest.save("bas_imageconfig", concat(values, more));
        // The helper is registered only for a non-null plugin, under the value read back from the
        // saved config. NGXHC passes null, so it registers nothing.
        if (plugin != null) {
            NoticeImageSysFactory.registerHelperInstance(number, config.getString("imageplugin"));
        }
        // Drops any value an earlier test left cached under these keys, including the enable
        // flags.
        for (String key : new String[]{"enableImgSys", "hasEnableImgSys", "imageFPYToken_1"}) {
            BosImageDistributeSessionCache.remove(key);
        }
        // Tests pass creator or user id "1" and expect this username in the URLs the service
        // builds.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1L);
        user.set("username", "zhangsan");
        user.set("name", "张三");
        user.set("phone", "13800000000");
        SaveServiceHelper.save(new DynamicObject[]{user});
    }

    /** The image record of a bill as the scan left it: number held by the image system and in that state here. */
    static void scanned(String billId, String imageNo, String state) {
        // The bill number is derived from the bill id, so "5002" becomes "BN-5002". Creator "1" is
        // the user saved by enable.
        ImageServiceJobsTest.save("task_billimagemap", "billid", billId, "billnumber", "BN-" + billId, "billtype", "er_x",
                "imagenumber", imageNo, "imagestate", state, "creatororgid", "100", "creator", "1");
        // State "3" puts the stored image in REJECTED. Any other state, for example "2", gives
        // SCANNED.
        ImageStore.create(imageNo).state = "3".equals(state) ? ImageStore.REJECTED : ImageStore.SCANNED;
    }

    /**
     * Written by strategy and read by bill. It stays null until strategy has run.
     */
    private static String orgId;

    /** An image strategy numbering er_dailyreimbursebill of org 100 as "IM" + bill number. */
    static void strategy() {
        for (String table : new String[]{"t_bas_imagestrategy", "t_bas_imastrategyorg", "t_bas_imastrategybill", "t_meta_formdesign", "t_org_org"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        DynamicObject org = ImageServiceJobsTest.save("bos_org", "number", "100", "name", "华东公司");
        DynamicObject billType = ImageServiceJobsTest.save("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单");
        // With the "IM" prefix, a bill numbered BN-5001 gets the image number IMBN-5001, as
        // NgxhcJobsTest expects.
        DynamicObject strategy = ImageServiceJobsTest.save("bos_imagestrategy", "number", "IS-1", "enable", "1", "isgen", "1",
                "israndom", "0", "imageprefix", "IM");
        // The level and the org and bill-type entries are set on the saved object. They only
        // persist through the second save below.
        strategy.set("level", 10);
        strategy.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        strategy.getDynamicObjectCollection("billtype").addNew().set("fbasedataid", billType);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        // Read after saving, so it holds the id the save assigned to the org.
        orgId = org.getString("id");
    }

    /** A bill of that strategy. */
    static ImageInfo bill(String billId) {
        // The bill type matches the strategy's form and the org comes from strategy, so the
        // strategy applies to this bill.
        ImageInfo info = new ImageInfo();
        info.setBillId(billId);
        info.setBillNo("BN-" + billId);
        info.setBilltype("er_dailyreimbursebill");
        info.setOrgId(orgId);
        info.setCreator("1");
        info.setImageScan("1");
        return info;
    }

    static String state(String imageNo) {
        // Gives null when no row has that image number, and otherwise that row's imagestate.
        DynamicObject row = QueryServiceHelper.queryOne("task_billimagemap", "imagestate",
                new QFilter[]{new QFilter("imagenumber", "=", imageNo)});
        return row == null ? null : row.getString("imagestate");
    }

    private static String[] concat(String[] a, String[] b) {
        // copyOf pads a with nulls up to the combined length, and arraycopy fills that tail with
        // b. For example, 10 values plus 2 more give 12. An empty b gives a plain copy of a.
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
