/*
 * Checks and field loading for the project approval application bill. Field loading asks for every
 * header field and every entry row field of the bill type. On submit, a bill is rejected when its
 * annual amount exceeds its total, and when its project category is set to strict or reminder
 * control, both amounts are compared with the budgets approved on the linked project proposal.
 * Reminder control turns overruns into warnings the user can accept, and strict control turns them
 * into errors. On unaudit, a bill is rejected while a project approval bill, a feasibility report
 * or a self-research request still points to it.
 */
package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.opplugin.base.AbstractPmasValidator;
import kd.pmgt.pmbs.common.enums.InvestBudgetEnum;

/**
 * @Description 立项申请操作插件
 */
public class ProApprovalApplyOp extends AbstractOperationServicePlugIn {
    /**
     * Entry properties are expanded into the names of their row fields; the entry property itself
     * is not added, only its fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        MainEntityType dataEntityType = this.billEntityType;
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 获取字段
        for (IDataEntityProperty property : properties) {
            if(property instanceof EntryProp){
                EntryProp entryProp=(EntryProp)property;
                DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProps = entryType.getProperties();
                for (IDataEntityProperty prop : entryProps) {
                    e.getFieldKeys().add(prop.getName());
                }
            }else{
                e.getFieldKeys().add(property.getName());
            }
        }
    }

    /**
     * The custom validator is added only when the operation already has a validator for submit or
     * unaudit; it then handles both keys.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("submit".equals(key)||"unaudit".equals(key)) {
                isAddValid = true;
                break;
            }
        }
        if (isAddValid) {
            e.addValidator(new AbstractPmasValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // Every bill is checked on its own, so errors and warnings attach to the
                        // bill that caused them.
                        checkValidator(this, dataEntity);
                    }
                }
            });
        }
    }

    protected void checkValidator(AbstractPmasValidator abstractValidator, ExtendedDataEntity dataEntity) {
        String key = abstractValidator.getOperateKey();
        // 获取实体
        DynamicObject entity = dataEntity.getDataEntity();
        switch (key) {
            case "submit":
                submitValidator(abstractValidator, dataEntity);
                break;
            case "unaudit":
                // 判断项目立项单的申请单id与当前单据id一致的是否存在，
                boolean isApproval = QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{new QFilter("approvalapply", "=", entity.getPkValue())});
                if (isApproval)
                    abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”已被项目立项单引用，无法反审核。", "ProApprovalApplyOp_20", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));

                // 可研申报
                boolean studyApply = QueryServiceHelper.exists("pmfs_projectreport", new QFilter[]{new QFilter("project", "=", entity.getPkValue())});
                if (studyApply)
                    abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”已被项目可研申报引用，无法反审核。", "ProApprovalApplyOp_21", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));

                // 自研请示
                boolean selfResearch = QueryServiceHelper.exists("pmfs_selfresearch", new QFilter[]{new QFilter("project", "=", entity.getPkValue())});
                if (selfResearch)
                    abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”已被项目自研请示引用，无法反审核。", "ProApprovalApplyOp_22", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));

                break;
            default:
                break;
        }
    }
    // 提交校验
    protected void submitValidator(AbstractPmasValidator abstractValidator, ExtendedDataEntity dataEntity){
        DynamicObject entity = dataEntity.getDataEntity();
        // 项目立项申请总金额
        BigDecimal totalAmount = entity.getBigDecimal("totalamount");
        // 年度金额
        BigDecimal annualAmount = entity.getBigDecimal("annualamount");
        // 年度金额不得超过立项申请总金额
        if (annualAmount.compareTo(totalAmount)>0){
            abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”的项目立项申请中，年度金额不得超过项目立项申请总金额。", "ProApprovalApplyOp_23", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));
        }
        // With no project category there is no control mode, so only the annual-versus-total check
        // applies.
        DynamicObject group = entity.getDynamicObject("group");
        String controlAmt = group == null ? null : getSettingControlAmt(group.getPkValue());
        // 严格控制或者提醒控制
        if (StringUtils.equals(controlAmt,InvestBudgetEnum.STRICT_CONTROL.getValue()) ||
                StringUtils.equals(controlAmt,InvestBudgetEnum.REMINDER_CONTROL.getValue())) {
            // The budget comparison runs only for the strict and reminder modes; any other mode
            // value, or none, skips it.
            amountTips(dataEntity,abstractValidator,controlAmt);
        }
    }
    // 事务前事件
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /**
     * 事务中调用
     * @param e t
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 操作标识
        String operateKey = e.getOperationKey();
        switch (operateKey) {
            case "audit":
                break;
        }
    }

    // 总金额、年度金额提示
    public void amountTips(ExtendedDataEntity dataEntity,AbstractPmasValidator validator,String controlAmt){
        DynamicObject object = dataEntity.getDataEntity();
        // 项目建议书
        DynamicObject proposal = object.getDynamicObject("proproposal");
        boolean isConfirm = false;
        // Without a linked project proposal there is nothing to compare against, and no message is
        // added.
        if (proposal != null){
            // The full proposal is reloaded, because the approved budget totals are not among the
            // fields carried by the bill's reference.
            proposal = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), EntityMetadataCache.getDataEntityType("pmim_projectproposal"));
            // 项目立项申请总金额
            BigDecimal totalAmount = object.getBigDecimal("totalamount");
            // 年度金额
            BigDecimal annualAmount = object.getBigDecimal("annualamount");
            // 项目投资预算批复总额
            BigDecimal proposalAmount = proposal.getBigDecimal("proinvestbudappamt");
            // 年度投资预算批复总额
            BigDecimal proposalYearAmount = proposal.getBigDecimal("yearbugapprovalamt");
            DynamicObject group = object.getDynamicObject("group");
            // 项目类别不为空
            if (group != null){
                // 未设置控制方式则返回
                if (controlAmt == null){
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                // 项目立项申请总金额
                if (totalAmount.compareTo(proposalAmount)>0) {
                    String tips = StringUtils.equals(controlAmt, InvestBudgetEnum.REMINDER_CONTROL.getValue()) ?
                            ResManager.loadKDString("“项目立项申请总金额”超过项目建议书的“项目投资预算批复总额”，是否继续？", "ProApprovalApplyOp_24", "pmgt-pmas-opplugin") :
                            ResManager.loadKDString("“项目立项申请总金额”超过项目建议书中的“项目投资预算批复总额”，无法提交。", "ProApprovalApplyOp_25", "pmgt-pmas-opplugin");
                    stringBuilder.append(tips);
                    isConfirm = true;
                }
                // 年度金额
                if (annualAmount.compareTo(proposalYearAmount)>0) {
                    String tips = StringUtils.equals(controlAmt, InvestBudgetEnum.REMINDER_CONTROL.getValue()) ?
                            ResManager.loadKDString("“项目立项申请年度金额”超过项目建议书的“年度投资预算批复总额”，是否继续？", "ProApprovalApplyOp_26", "pmgt-pmas-opplugin") :
                            ResManager.loadKDString("“项目立项申请年度金额”超过项目建议书的“年度投资预算批复总额”，无法提交。", "ProApprovalApplyOp_27", "pmgt-pmas-opplugin");
                    // When both limits are exceeded, the two messages are joined by a line break
                    // into one message.
                    if (stringBuilder.length()>0){
                        stringBuilder.append("\n");
                    }
                    stringBuilder.append(tips);
                    isConfirm = true;
                }
                if (stringBuilder.length() > 0) {
                    // 确认窗口提示
                    if (isConfirm && StringUtils.equals(controlAmt, InvestBudgetEnum.REMINDER_CONTROL.getValue())) {
                        validator.addWarningMessage(dataEntity, stringBuilder.toString());
                    }else {
                        validator.addErrorMessage(dataEntity, stringBuilder.toString());
                    }
                }
            }
        }
    }

    // 获取项目控制设置控制建议书投资预算设置
    public String getSettingControlAmt(Object groupId){
        // The setting is found by project category first, reading only its id, and then reloaded
        // by id with the control field; null is returned when the category has no setting.
        QFilter proKindFilter = new QFilter("projectkind","=",groupId);
        // 项目类别设置
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting","id",new QFilter[]{proKindFilter});
        if (setting != null){
            // 获取投资预算设置
            DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle(setting.getPkValue(), "pmbs_prokindctrlsetting", "proposalctrlapplyamt");
            if (projectKindSetting != null) {
                return projectKindSetting.getString("proposalctrlapplyamt");
            }
        }
        return null;
    }
}
