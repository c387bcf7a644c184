import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.image.opplugin.ImageStrategySavePlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: does the platform's part and runs the module. It creates the stand-in's tables (on first
 * use), seeds an org, two bill types and an image strategy, then runs the image-strategy save check
 * through the module's operation plugin as the platform does on save. Then it enables the IMC image
 * system (its replacement answers in-process) and creates the image record of an expense bill through
 * ImageServiceHelper: the number comes from the seeded strategy; the record is read back.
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
        ImageInfo bill = new ImageInfo();
        bill.setBillId("100001");
        bill.setBillNo("FY-0001");
        bill.setBilltype(expense.getString("number"));
        bill.setOrgId(org.getString("id"));
        bill.setCreator(user.getString("id"));
        bill.setImageScan("1");
        String imageNo = ImageServiceHelper.createImageInfo(bill);
        System.out.println("单据 " + bill.getBillNo() + " 的影像编码：" + imageNo);
        ImageInfo query = new ImageInfo();
        query.setImageNo(imageNo);
        ImageInfo record = ImageServiceHelper.getImageInfoInside(query);
        System.out.println("影像映射：单据ID " + record.getBillId() + "，单据编号 " + record.getBillNo() + "，单据类型 "
                + record.getBilltype() + "，影像状态 " + record.getImageState());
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
