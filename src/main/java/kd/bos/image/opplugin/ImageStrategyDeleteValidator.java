/*
 * Blocks deleting image strategies whose stored level is 100. For each entity being deleted,
 * validate() reads its id, checkBeforeDelete looks up that record's level in bos_imagestrategy,
 * and a match adds an error message to that entity.
 */
package kd.bos.image.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImageStrategyDeleteValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // The id value is turned into text and then parsed, so whatever is stored under id
            // must print as a plain number.
            Long id = Long.valueOf(extendedDataEntity.getObjectByName("id") + "");
            if (this.checkBeforeDelete(id)) {
                errorMsg.append(ResManager.loadKDString("优先级为100的默认策略不能删除;", "ImageStrategyDeleteValidator_0", "bos-image-formplugin", new Object[0]));
                errorMsg.append("\r\n");
            }
            if (errorMsg.length() > 0) {
                this.addErrorMessage(extendedDataEntity, errorMsg.toString());
            }
        }

    }

    private boolean checkBeforeDelete(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{filter};


        DynamicObject imageStrategy = QueryServiceHelper.queryOne("bos_imagestrategy", "id,level", filters);
        Integer level = (Integer) imageStrategy.get("level");
        // The level is compared through its string form, so a stored level of 100 gives "100" and
        // the delete is refused, while 99 or 101 pass.
        if ("100".equals(level.toString())) {
            return true;
        }
        return false;

    }
}
