/*
 * Keeps one valid fund source bill (pmas_projfundsource) per project and year through audit and
 * unaudit, and checks entry amounts on submit. Audit marks each bill valid and marks as invalid
 * the first valid bill found for the same project and year. Before the unaudit transaction, the
 * operation is cancelled if any bill of the same project and year has a higher version. If it is
 * not cancelled, unaudit marks the bill invalid and makes the highest lower version valid again.
 * Changed bills are collected while looping and saved in one batch per list afterwards.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 项目资金来源 操作插件
 */
public class FundSourceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("isvalid");
        e.getFieldKeys().add("year");
        e.getFieldKeys().add("fundentry");
        e.getFieldKeys().add("amount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only "audit" and "unaudit" have branches; other keys do nothing here.
        switch (operationKey) {
            case "audit":
                ArrayList<DynamicObject> updateObjs = new ArrayList<>();
                ArrayList<DynamicObject> auditObjs = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {
                    // 将原有生效版本的资金来源单的数据置为无效
                    QFilter projFilter = new QFilter("project", "=", obj.getDynamicObject("project").getPkValue());
                    QFilter isValidFilter = new QFilter("isvalid", "=", "1");
                    Date yearDate = obj.getDate("year");
                    QFilter yearFilter = null;
                    if (yearDate != null) {
                        // The year comes from the server's default time zone; for example, a date
                        // in June 2023 gives 2023, matched against YEAR(year) = 2023.
                        LocalDate yearLocalDate = yearDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                        int year = yearLocalDate.getYear();
                        yearFilter = new QFilter("YEAR(year)", "=", year);
                    }
                    DynamicObject[] validObjs = BusinessDataServiceHelper.load("pmas_projfundsource", "id,billno,isvalid", new QFilter[]{projFilter, isValidFilter, yearFilter});
                    // Only the first valid bill returned is marked invalid, even if the query
                    // finds more than one.
                    if (validObjs.length > 0) {
                        DynamicObject fund = validObjs[0];
                        fund.set("isvalid", "0");
                        updateObjs.add(fund);
                    }
                    // Validity is stored as the strings "1" and "0", matching the filters above.
                    obj.set("isvalid", "1");
                    auditObjs.add(obj);
                }
                if (updateObjs.size() > 0) {
                    // Saves all changed bills in one call, using the entity type of the first
                    // element for the whole batch.
                    SaveServiceHelper.save(updateObjs.get(0).getDataEntityType(), updateObjs.toArray(new DynamicObject[updateObjs.size()]));
                }
                if (auditObjs.size() > 0) {
                    SaveServiceHelper.save(auditObjs.get(0).getDataEntityType(), auditObjs.toArray(new DynamicObject[auditObjs.size()]));
                }
                break;
            case "unaudit":
                ArrayList<DynamicObject> unauditObjs = new ArrayList<>();
                ArrayList<DynamicObject> updateList = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {
                    BigDecimal version = obj.getBigDecimal("version");
                    // 将上个版本的资金来源单的数据置为有效
                    QFilter projFilter = new QFilter("project", "=", obj.getDynamicObject("project").getPkValue());   // 项目
                    QFilter versionFilter = new QFilter("version", "<", version);   // 小于当前版本
                    Date yearDate = obj.getDate("year");   // 同一年度
                    QFilter yearFilter = yearDate == null ? null : new QFilter("YEAR(year)", "=", yearDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear());
                    // Sorting by version in descending order makes element zero the nearest lower
                    // version; for example, with versions 1 and 2 and a current version of 3,
                    // version 2 becomes valid again.
                    DynamicObject[] validObjs = BusinessDataServiceHelper.load("pmas_projfundsource", "id,billno,isvalid", new QFilter[]{projFilter, versionFilter, yearFilter}, "version desc");
                    if (validObjs.length > 0) {
                        DynamicObject fund = validObjs[0];
                        fund.set("isvalid", "1");
                        updateList.add(fund);
                    }
                    // The bill being unaudited always loses validity, even when no earlier version
                    // exists to take its place.
                    obj.set("isvalid", "0");
                    unauditObjs.add(obj);
                }
                if (updateList.size() > 0) {
                    SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray(new DynamicObject[updateList.size()]));
                }
                if (unauditObjs.size() > 0) {
                    SaveServiceHelper.save(unauditObjs.get(0).getDataEntityType(), unauditObjs.toArray(new DynamicObject[unauditObjs.size()]));
                }
                break;
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "unaudit":
                // 该单据已经有更高的版本时，不能反审核
                for (DynamicObject obj : dataEntities) {
                    QFilter projFilter = new QFilter("project", "=", obj.getDynamicObject("project").getPkValue());   // 项目
                    // Compares against the raw stored version of the current bill.
                    QFilter versionFilter = new QFilter("version", ">", obj.get("version"));   // 大于当前版本
                    Date yearDate = obj.getDate("year");   // 同一年度
                    QFilter yearFilter = yearDate == null ? null : new QFilter("YEAR(year)", "=", yearDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear());
                    DynamicObjectCollection higherVersionObjs = QueryServiceHelper.query("pmas_projfundsource", "id,billname,billno,billstatus", new QFilter[]{projFilter, versionFilter, yearFilter});
                    // The first bill with a newer version cancels the whole operation, and the
                    // remaining bills are not checked.
                    if (higherVersionObjs.size() > 0) {
                        // The message names the bill being unaudited, not the newer one.
                        e.setCancelMessage(String.format(ResManager.loadKDString("无法反审核，存在比单据编号“%s”更高版本的资金来源单据。", "FundSourceOp_3", "pmgt-pmas-opplugin", new Object[0]), obj.getString("billno")));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The check runs only for submit; other operations pass the validator with no
                // errors.
                if ("submit".equalsIgnoreCase(this.getOperateKey())) {
                    for (final ExtendedDataEntity extDataEntity : this.dataEntities) {
                        final DynamicObject dataEntity = extDataEntity.getDataEntity();
                        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("fundentry");
                        // A one-based counter, so the first row is reported as row 1.
                        int index = 0;
                        for (DynamicObject entry : entryEntity) {
                            ++index;
                            // compareTo treats any scale of zero, such as 0.00, as zero, which
                            // BigDecimal.equals would not.
                            if (entry.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                                // Each zero-amount row adds its own error, so one submit can
                                // report several rows for the same bill.
                                this.addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("第%s行分录金额不能为0。", "FundSourceOp_4", "pmgt-pmas-opplugin", new Object[0]), index));
                            }
                        }
                    }
                }
            }
        });
    }
}
