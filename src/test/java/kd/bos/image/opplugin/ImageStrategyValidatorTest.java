/*
 * Seeds two orgs and two form metadata rows, then runs unsaved strategies through the validators
 * that the save or delete plugin registers, with run() collecting every message. The strategies
 * already saved in a test are what the validators compare against: duplicate number or name, an
 * org and bill-type pair already covered, or a strategy with no org, no bill type, or neither. An
 * empty message list, printed as "[]", means the strategy passes.
 */
package kd.bos.image.opplugin;

import static kd.bos.imageplatform.service.ImageServiceJobsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The platform's part of the save and delete operations on bos_imagestrategy: add validators, validate. */
class ImageStrategyValidatorTest {
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject bill1;
    private DynamicObject bill2;

    @BeforeEach
    void seed() {
        // All five tables are emptied so that each test's conflicts come only from the strategies
        // it saves.
        for (String table : new String[]{"t_bas_imagestrategy", "t_bas_imastrategyorg", "t_bas_imastrategybill", "t_org_org", "t_meta_formdesign"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        orgA = save("bos_org", "name", "华东公司");
        orgB = save("bos_org", "name", "华南公司");
        bill1 = save("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单");
        bill2 = save("bos_formmeta", "number", "er_dailyloanbill", "name", "借款单");
    }

    @Test
    void saveChecksNumberNameAndOverlap() {
        // S1 covers exactly one pair, orgA with bill1.
        SaveServiceHelper.save(new DynamicObject[]{strategy("S1", "策略1", list(orgA), list(bill1))});
        // The messages for an empty number or name end with a newline, while the duplicate
        // messages do not; the exact strings are compared.
        assertEquals("[编码不能为空\n]", onSave(strategy("", "策略2", list(orgB), list(bill2))).toString());
        assertEquals("[名称不能为空\n]", onSave(strategy("S2", "", list(orgB), list(bill2))).toString());
        assertEquals("[此编码已经存在]", onSave(strategy("S1", "策略2", list(orgB), list(bill2))).toString());
        assertEquals("[此名称已经存在]", onSave(strategy("S2", "策略1", list(orgB), list(bill2))).toString());
        // The new strategy spans four pairs (orgB or orgA with bill2 or bill1). Only orgA with
        // bill1 is already held by S1, so exactly one message names that pair.
        assertEquals("[“华东公司”组织下的“费用报销单”单据已有记录。]",
                onSave(strategy("S2", "策略2", list(orgB, orgA), list(bill2, bill1))).toString());
        // orgA with bill2 shares an org with S1 but not a pair, so it passes.
        assertEquals("[]", onSave(strategy("S2", "策略2", list(orgA), list(bill2))).toString());
    }

    @Test
    void saveChecksStrategiesWithoutOrgOrBillType() {
        // S1 has no org and S2 has no bill type. Each later save attempt collides with the stored
        // strategy of the same shape.
        SaveServiceHelper.save(new DynamicObject[]{strategy("S1", "策略1", list(), list(bill1))});
        SaveServiceHelper.save(new DynamicObject[]{strategy("S2", "策略2", list(orgA), list())});
        assertEquals("[“费用报销单”单据存在无组织的记录。]", onSave(strategy("S3", "策略3", list(), list(bill1))).toString());
        assertEquals("[“华东公司”存在无单据的记录。]", onSave(strategy("S3", "策略3", list(orgA), list())).toString());
        // The strategy with neither org nor bill type only collides once S4 of the same shape has
        // been saved.
        SaveServiceHelper.save(new DynamicObject[]{strategy("S4", "策略4", list(), list())});
        assertEquals("[存在无组织无单据的记录。]", onSave(strategy("S3", "策略3", list(), list())).toString());
    }

    @Test
    void saveKeepsEachOrgsBillTypesApart() {
        // S1 covers orgA and orgB with bill1, and S2 covers orgA with bill2. S3 (orgB with bill2)
        // uses an org and a bill type that each appear, but not as a pair, so it passes: overlap
        // is checked per pair.
        SaveServiceHelper.save(new DynamicObject[]{strategy("S1", "策略1", list(orgA, orgB), list(bill1))});
        SaveServiceHelper.save(new DynamicObject[]{strategy("S2", "策略2", list(orgA), list(bill2))});
        assertEquals("[]", onSave(strategy("S3", "策略3", list(orgB), list(bill2))).toString());
    }

    @Test
    void deleteRefusesTheDefaultStrategy() {
        DynamicObject defaultStrategy = strategy("S0", "默认策略", list(), list());
        // Level 100 marks the default strategy, which delete refuses. strategy() otherwise sets
        // level 10.
        defaultStrategy.set("level", 100);
        DynamicObject other = strategy("S1", "策略1", list(orgA), list(bill1));
        SaveServiceHelper.save(new DynamicObject[]{defaultStrategy, other});
        assertEquals("[优先级为100的默认策略不能删除;\r\n]", run(new ImageStrategyDeletePlugin(), defaultStrategy).toString());
        assertEquals("[]", run(new ImageStrategyDeletePlugin(), other).toString());
    }

    private List<String> onSave(DynamicObject strategy) {
        return run(new ImageStrategySavePlugin(), strategy);
    }

    /**
     * Mirrors the operation flow: onAddValidators fills the args, then each validator gets the one
     * entity, validates, and its messages are appended in validator order.
     */
    private static List<String> run(AbstractOperationServicePlugIn plugin, DynamicObject dataEntity) {
        AddValidatorsEventArgs e = new AddValidatorsEventArgs();
        plugin.onAddValidators(e);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : e.getValidators()) {
            validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(dataEntity)});
            validator.validate();
            messages.addAll(validator.getMessages());
        }
        return messages;
    }

    /**
     * Builds the strategy without saving it. Each org and billtype row holds the referenced object
     * in fbasedataid, and empty lists leave those collections empty.
     */
    private static DynamicObject strategy(String number, String name, List<DynamicObject> orgs, List<DynamicObject> billTypes) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bos_imagestrategy");
        strategy.set("number", number);
        strategy.set("name", name);
        strategy.set("level", 10);
        strategy.set("enable", "1");
        orgs.forEach(org -> strategy.getDynamicObjectCollection("org").addNew().set("fbasedataid", org));
        billTypes.forEach(bill -> strategy.getDynamicObjectCollection("billtype").addNew().set("fbasedataid", bill));
        return strategy;
    }

    private static List<DynamicObject> list(DynamicObject... objects) {
        return java.util.Arrays.asList(objects);
    }

}
