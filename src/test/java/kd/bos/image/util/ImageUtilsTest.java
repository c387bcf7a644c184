/*
 * Checks that ImageParamsUtils returns the saved value for a key, and null both for a key saved
 * with an empty value and for an absent key. It also checks that the licence check returns false
 * here.
 */
package kd.bos.image.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ImageUtilsTest {

    @Test
    void paramValueIsReadByKey() {
        // Only the parameter table is emptied, so rows saved by other tests cannot answer these
        // keys.
        DB.execute(DBRoute.of("sys"), "delete from t_bos_imageparamsconfig");
        param("GXUACCOUNT", "gxadmin");
        param("EASXEND", "");
        assertEquals("gxadmin", ImageParamsUtils.getValue("GXUACCOUNT"));
        // A value saved as an empty string reads back as null, the same as a key that was never
        // saved.
        assertNull(ImageParamsUtils.getValue("EASXEND"));
        assertNull(ImageParamsUtils.getValue("EASWLOGIN"));
    }

    @Test
    void licenceIsRefused() {
        assertFalse(ImageLicenseUtils.getLicenseCheckResult());
    }

    private static void param(String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_imageparamsconfig");
        row.set("key", key);
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
