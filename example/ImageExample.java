import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.operate.formop.ImageServiceOpAction;
import kd.bos.image.api.ImageService;
import kd.bos.image.opplugin.ImageStrategySavePlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubs.servers.ImageStore;

/**
 * The start: does the platform's part and runs the module. It creates the stand-in's tables (on first
 * use), seeds an org, two bill types and an image strategy, then runs the image-strategy save check
 * through the module's operation plugin as the platform does on save. Then it enables the IMC image
 * system (its replacement answers in-process) and saves an expense bill through the operation's image
 * business rule (ImageServiceOpAction): the rule creates the bill's image record, numbered by the seeded
 * strategy, and writes the number into the bill; the bill and the record are read back. Then the image
 * system scans the bill and reports it ready, the view URL is printed, the image is rescanned, the rescan
 * cancelled and the record deleted, each state read back from H2.
 */
public class ImageExample {

    public static void main(String[] args) {
        DynamicObject org = save("bos_org", "number", "100", "name", "华东公司");
        DynamicObject expense = save("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单");
        DynamicObject loan = save("bos_formmeta", "number", "er_dailyloanbill", "name", "借款单");
        DynamicObject strategy = strategy("IS-001", "报销单影像策略", org, expense);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        System.out.println("已保存影像策略 " + strategy.getString("number") + "：" + org.getString("name") + " × " + expense.getString("name"));

        check("与已有策略重叠的策略", strategy("IS-002", "报销单影像策略2", org, expense));
        check("编码重复的策略", strategy("IS-001", "另一个策略", org, loan));
        check("不重叠的策略", strategy("IS-003", "借款单影像策略", org, loan));

        save("bas_imageconfig", "number", "IMC", "simplename", "星瀚发票云", "enable", "A");
        DynamicObject user = save("bos_user", "number", "zhangsan", "username", "zhangsan", "name", "张三");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(expense.getString("number"));
        bill.set("billno", "FY-0001");
        bill.set("applier", user);
        bill.set("company", org);
        saveThroughImageRule(bill);
        String imageNo = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), expense.getString("number")).getString("imagenumber");
        System.out.println("保存单据 " + bill.getString("billno") + " 后，单据上的影像编码：" + imageNo);
        ImageInfo query = new ImageInfo();
        query.setImageNo(imageNo);
        ImageInfo record = ImageServiceHelper.getImageInfoInside(query);
        System.out.println("影像映射：单据ID " + record.getBillId() + "，单据编号 " + record.getBillNo() + "，单据类型 "
                + record.getBilltype() + "，影像状态 " + record.getImageState());

        ImageService service = (ImageService) ServiceFactory.getService(ImageService.class);
        ImageStore.get(imageNo).state = ImageStore.SCANNED;
        HashMap<String, Object> ready = new HashMap<>();
        ready.put("operation", "imageReady");
        ready.put("inputXml", "<ImageList><Image imageNo=\"" + imageNo + "\" scanUserID=\"" + user.getString("id") + "\" pageCount=\"2\"/></ImageList>");
        service.invokeSynBillImageMap(ready);
        printState("影像系统回传影像就绪后", imageNo);
        System.out.println("查看影像地址：" + service.viewPhoto(imageNo, user.getString("id"), "张三"));
        ImageServiceNewHelper.imageRescan(imageNo, "影像模糊", user.getString("id"), 1);
        printState("退扫后", imageNo);
        service.cancelRescan(imageNo, "误退扫", user.getString("id"));
        printState("取消退扫后", imageNo);
        ImageServiceHelper.deleteImage(imageNo, "张三", null);
        printState("删除影像后", imageNo);
    }

    private static void printState(String title, String imageNo) {
        DynamicObject row = QueryServiceHelper.queryOne("task_billimagemap", "imagestate", new QFilter[]{new QFilter("imagenumber", "=", imageNo)});
        System.out.println(title + "，影像状态：" + (row == null ? "无记录" : row.getString("imagestate")));
    }

    /**
     * The operation engine's save of a bill whose save operation carries the image business rule, with the
     * parameters the rule editor (ImageOpServiceConfigPlugin) writes: prepare the properties, write the bill
     * and run the rule's end event in one transaction, then its after event.
     */
    private static void saveThroughImageRule(DynamicObject bill) {
        OpBizRule rule = new OpBizRule();
        rule.setParameter("{\"operation\":\"1\",\"billno\":\"billno\",\"imagenumber\":\"imagenumber\",\"applier\":\"applier\","
                + "\"company\":\"company\",\"isasyn\":\"1\"}");
        ImageServiceOpAction action = new ImageServiceOpAction();
        action.setOpBizRule(rule);
        DynamicObject[] bills = {bill};
        action.onPreparePropertys(new PreparePropertysEventArgs());
        try (TXHandle tx = TX.required()) {
            SaveServiceHelper.save(bills);
            action.endOperationTransaction(new EndOperationTransactionArgs("save", bills));
        }
        action.afterExecuteOperationTransaction(new AfterOperationArgs("save", bills));
    }

    private static void check(String title, DynamicObject strategy) {
        AddValidatorsEventArgs e = new AddValidatorsEventArgs();
        new ImageStrategySavePlugin().onAddValidators(e);
        StringBuilder out = new StringBuilder();
        for (AbstractValidator validator : e.getValidators()) {
            validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(strategy)});
            validator.validate();
            List<String> messages = validator.getMessages();
            out.append(messages.isEmpty() ? "通过校验" : String.join(" ", messages).trim());
        }
        System.out.println("保存校验（" + title + "）：" + out);
    }

    private static DynamicObject strategy(String number, String name, DynamicObject org, DynamicObject billType) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bos_imagestrategy");
        strategy.set("number", number);
        strategy.set("name", new LocaleString(name));
        strategy.set("level", 10);
        strategy.set("enable", "1");
        strategy.set("isgen", "1");
        strategy.set("imageprefix", "BX");
        strategy.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        strategy.getDynamicObjectCollection("billtype").addNew().set("fbasedataid", billType);
        return strategy;
    }

    private static DynamicObject save(String entity, String... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set(values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
