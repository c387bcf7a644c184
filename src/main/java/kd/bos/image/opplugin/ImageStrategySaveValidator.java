/*
 * Rejects saving an image strategy if another stored strategy already uses its number or name, or
 * if its organization and bill-type combination overlaps a stored one. For each entity, validate()
 * first requires a number and a name. It then loads the stored strategies, leaving out its own id
 * when it has one, and checks number and name against each. It also folds each stored strategy
 * into a map from organization id to the bill-type ids it covers. It strips blank rows from the
 * entity's own org and billtype entries, builds its bill-type set the same way, and intersects
 * that set with the map. The first overlap found becomes one error message naming the organization
 * and bill type.
 */
package kd.bos.image.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ImageStrategySaveValidator extends AbstractValidator {
    /**
     * Bill-type id that stands for "no bill type selected". Both the stored-data map and the
     * entity's own set use it, so two strategies with no bill type intersect on this value.
     */
    private static final String NO_SELECT_BILLTYPE = "0";
    /**
     * Map key for strategies with no organization rows. The no-organization branch below looks up
     * only this key.
     */
    private static final Long NO_SELECT_ORG = 0L;
    private static final Log log = LogFactory.getLog(ImageStrategySaveValidator.class);
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            DynamicObject imageStrategy = dataEntity.getDataEntity();
            String name = imageStrategy.getString("name");
            String number = imageStrategy.getString("number");
            DynamicObjectCollection billTypeCollection = imageStrategy.getDynamicObjectCollection("billtype");
            DynamicObjectCollection orgCollection = imageStrategy.getDynamicObjectCollection("org");
            // Number and name are checked before any query runs. A blank value records one error
            // and skips the rest of the checks for this entity.
            if (StringUtils.isEmpty(number)) {
                this.addMessage(dataEntity, ResManager.loadKDString("编码不能为空\n", "ImageStrategySaveValidator_0", "bos-image-formplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }

            if (StringUtils.isEmpty(name)) {
                this.addMessage(dataEntity, ResManager.loadKDString("名称不能为空\n", "ImageStrategySaveValidator_2", "bos-image-formplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }

            QFilter exceptSelfFilter = null;
            Long id = (Long) imageStrategy.getPkValue();
            // A primary key of 0 is taken as a new record, so no exclusion filter is built.
            // Otherwise the record's own stored version is left out, so it is not compared with
            // itself.
            if (id != 0L) {
                exceptSelfFilter = new QFilter("id", "!=", id);
            }

            // 构造map，key：组织id，value：单据id集合，用于后续判断是否重复
            Map<Long, Set<String>> orgBillTypeMap = new HashMap<>(16);

            // Loads only number and name plus the base-data ids of the billtype and org
            // multi-select entries.
            DynamicObject[] imageStrategys = BusinessDataServiceHelper.load("bos_imagestrategy","number,name,billtype.FBasedataId,org.FBasedataId", new QFilter[]{exceptSelfFilter});
            boolean hasError = false;
            // With no stored strategies the map stays empty, so no overlap can be found later.
            if (imageStrategys != null && imageStrategys.length > 0) {
                // 遍历数据库原有数据
                for (DynamicObject strategy : imageStrategys) {
                    // 1、校验编码、名称是否重复
                    String dbNumber = strategy.getString("number");
                    String dbName = strategy.getString("name");
                    // For each stored strategy the number is checked before the name. The first
                    // match on either ends the scan with a single error, and hasError then skips
                    // the overlap check entirely.
                    if (number.equals(dbNumber)) {
                        this.addMessage(dataEntity, ResManager.loadKDString("此编码已经存在", "ImageStrategySaveValidator_1", "bos-image-formplugin", new Object[0]), ErrorLevel.Error);
                        hasError = true;
                        break;
                    }
                    if (name.equals(dbName)) {
                        this.addMessage(dataEntity, ResManager.loadKDString("此名称已经存在", "ImageStrategySaveValidator_3", "bos-image-formplugin", new Object[0]), ErrorLevel.Error);
                        hasError = true;
                        break;
                    }
                    // 2.1 构造数据库原有数据所在组织与单据map
                    DynamicObjectCollection orgs = strategy.getDynamicObjectCollection("org");
                    // A stored strategy whose org collection is null adds nothing to the map. An
                    // empty collection is handled differently below: it counts as having no
                    // organization.
                    if(orgs == null) {
                        continue;
                    }
                    Set<String> billTypeSet = new HashSet<>();
                    DynamicObjectCollection billTypes = strategy.getDynamicObjectCollection("billtype");
                    // A stored strategy with no bill-type rows is recorded as covering "0". Rows
                    // with missing base data are logged and skipped, so a strategy whose every row
                    // is blank ends with an empty set that matches nothing.
                    if(billTypes == null || billTypes.size() == 0) {
                        billTypeSet.add(NO_SELECT_BILLTYPE);
                    }else {
                        for (DynamicObject billType : billTypes) {
                            DynamicObject billTypeDyn = billType.getDynamicObject("fbasedataid");
                            if(billTypeDyn!= null) {
                                billTypeSet.add((String)billTypeDyn.getPkValue());
                            }else {
                                log.info("单据多选基础资料分录" + billType.getPkValue() + "对应的基础资料为空");
                            }
                        }
                    }

                    // Strategies without organizations merge into the single 0 key. Example:
                    // stored A has no orgs and bill types {X}, and stored B has no orgs and no
                    // bill types. Together they give {0: {X, "0"}}.
                    if(orgs.size() == 0) {
                        Set<String> set = orgBillTypeMap.get(NO_SELECT_ORG);
                        if(set == null) {
                            orgBillTypeMap.put(NO_SELECT_ORG, billTypeSet);
                        } else {
                            set.addAll(billTypeSet);
                        }
                    }else {
                        for (DynamicObject org : orgs) {
                            DynamicObject orgDyn = org.getDynamicObject("fbasedataid");
                            if(orgDyn != null) {
                                Long orgId = (Long) orgDyn.getPkValue();
                                Set<String> set = orgBillTypeMap.get(orgId);
                                if(set == null) {
                                    // Each organization gets its own copy of the set, because
                                    // later strategies merge into it with addAll and the
                                    // organizations must not share one set. Example: A with orgs
                                    // {1,2} and {X}, then B with org {2} and {Y}, give {1: {X}, 2:
                                    // {X, Y}}.
                                    orgBillTypeMap.put(orgId, new HashSet<>(billTypeSet));
                                } else {
                                    set.addAll(billTypeSet);
                                }
                            }else {
                                log.info("组织多选基础资料分录" + org.getPkValue() + "对应的基础资料为空");
                            }
                        }
                    }
                }
            }
            if (hasError) {
                continue;
            }

            // repeatOrg stays empty and repeatBillType stays "0" unless an overlap sets them. The
            // message branches below use these defaults to tell the no-organization and
            // no-bill-type cases apart.
            boolean isRepeat = false;
            String repeatOrg = "";
            String repeatBillType = NO_SELECT_BILLTYPE;
            // 2、判断组织单据是否在原有数据中重复
            // 取用户输入的数据，同原有数据做交集，若大于0，说明存在用户输入的组织与单据在原有数据中有重复。
            // 获取用户输入的数据
            if(orgCollection != null) {
                Set<String> nowBillTypeSet = new HashSet<>();
                Iterator<DynamicObject> billTypeIterator = billTypeCollection.iterator();

                //单据多选字段移除空白行
                while (billTypeIterator.hasNext()) {
                    DynamicObject next = billTypeIterator.next();
                    DynamicObject billTypeDyn = next.getDynamicObject("fbasedataid");
                    if(billTypeDyn == null) {
                        billTypeIterator.remove();
                    }
                }

                // The entity's bill types are encoded the same way as the stored ones, with "0"
                // when none are selected, so the two sets can be intersected directly.
                if(billTypeCollection == null || billTypeCollection.size() == 0) {
                    nowBillTypeSet.add(NO_SELECT_BILLTYPE);
                }else {
                    for (DynamicObject billType : billTypeCollection) {
                        DynamicObject billTypeDyn = billType.getDynamicObject("fbasedataid");
                        if(billTypeDyn != null) {
                            nowBillTypeSet.add((String)billTypeDyn.getPkValue());
                        }
                    }
                }

                Iterator<DynamicObject> iterator = orgCollection.iterator();
                //组织多选字段移除空白行
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    DynamicObject orgDyn = next.getDynamicObject("fbasedataid");
                    if(orgDyn == null) {
                        iterator.remove();
                    }
                }
                // With no organization, only the stored no-organization entry is compared.
                // Example: entity bill types {"0"} against {0: {X, "0"}} leave {"0"}, which is
                // reported as a record with neither organization nor bill type.
                if(orgCollection.size() == 0) {

                        Set<String> dbOrgBillTypeSet = orgBillTypeMap.get(NO_SELECT_ORG);
                        if (dbOrgBillTypeSet != null) {
                            nowBillTypeSet.retainAll(dbOrgBillTypeSet);
                            if (nowBillTypeSet.size() > 0) {
                                // When several bill types overlap, the one reported is whichever
                                // the HashSet yields first.
                                repeatBillType = new ArrayList<>(nowBillTypeSet).get(0);
                                isRepeat = true;
                            }
                        }

                } else {
                    for (DynamicObject org : orgCollection) {
                        // 与原有组织单据map比对，看该组织及单据是否已存在
                        Set<String> dbOrgBillTypeSet = orgBillTypeMap.get((Long) org.getDynamicObject("fbasedataid").getPkValue());
                        if (dbOrgBillTypeSet != null) {
                            // Each organization is intersected on a copy, so nowBillTypeSet stays
                            // intact for the next one. The first organization with an overlap is
                            // reported and ends the loop. Example: entity org 2 with {Y} against
                            // {2: {X, Y}} reports org 2 and bill type Y.
                            Set<String> repeatBillTypeSet = new HashSet<>(nowBillTypeSet);
                            repeatBillTypeSet.retainAll(dbOrgBillTypeSet);
                            if (repeatBillTypeSet.size() > 0) {
                                repeatOrg = org.getDynamicObject("fbasedataid").getLocaleString("name").toString();
                                repeatBillType = new ArrayList<>(repeatBillTypeSet).get(0);
                                isRepeat = true;
                                break;
                            }
                        }
                    }
                }
            }

            if(isRepeat) {
                // There are four messages: no organization and no bill type; no organization with
                // a bill type; an organization with no bill type; both named. The bill-type id is
                // looked up only when it is not "0".
                if (StringUtils.isEmpty(repeatOrg) && NO_SELECT_BILLTYPE.equals(repeatBillType)) {
                    errorMsg.append(ResManager.loadKDString("存在无组织无单据的记录。", "ImageStrategySaveValidator_4", "bos-image-formplugin", new Object[0]));
                }else if(StringUtils.isEmpty(repeatOrg)) {
                    // repeatBillType holds a bos_formmeta id here, so the form is loaded to show
                    // its localized name instead of the id.
                    DynamicObject billType = BusinessDataServiceHelper.loadSingle(repeatBillType, "bos_formmeta");
                    repeatBillType = billType.getLocaleString("name").toString();
                    errorMsg.append(String.format(ResManager.loadKDString("“%s”单据存在无组织的记录。", "ImageStrategySaveValidator_5", "bos-image-formplugin", new Object[0]), repeatBillType));
                }else if(NO_SELECT_BILLTYPE.equals(repeatBillType)){
                    errorMsg.append(String.format(ResManager.loadKDString("“%s”存在无单据的记录。", "ImageStrategySaveValidator_6", "bos-image-formplugin", new Object[0]), repeatOrg));
                }else {
                    DynamicObject billType = BusinessDataServiceHelper.loadSingle(repeatBillType, "bos_formmeta");
                    repeatBillType = billType.getLocaleString("name").toString();
                    errorMsg.append(String.format(ResManager.loadKDString("“%1$s”组织下的“%2$s”单据已有记录。", "ImageStrategySaveValidator_7", "bos-image-formplugin", new Object[0]), repeatOrg, repeatBillType));
                }
                // At most one overlap message is added per entity, and only when an overlap set
                // isRepeat.
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }

        }

    }
}
