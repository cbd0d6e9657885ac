/*
 * Keeps a project approval bill's funding and yield totals in sync and opens the key-property
 * setup dialog for work items. setSourceValueAndPermission sums the funding source rows into four
 * header amounts, converting each row into the header currency when it can. It then locks or
 * unlocks those amounts and calls calSummarySum, which derives income and yield from the budget in
 * and out amounts. A click on the key-property button goes through showSpvConfigForm.
 * checkWorkItem reports duplicate work item names within a project stage, and
 * beforePropertyChanged mirrors cleared dynamic fields into their config row.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * Form plugin for the bill; it receives click, F7, upload, tab and hyperlink events.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {

    /**
     * 设置资金来源合计
     */
    private void setSourceValueAndPermission() {
        // Each fundsourceentry row carries its own currency, a yearly amount (amount) and a total
        // amount (sumamount).
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection("fundsourceentry");
        boolean hasEntryData = false;// entry数据
        if (!entryEntity.isEmpty()) {//Entry 有值
            BigDecimal sourceSum = BigDecimal.ZERO; //本币申请合计
            BigDecimal sourceYearSum = BigDecimal.ZERO; //本币年度合计

            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject Currency = (DynamicObject) getModel().getValue("currencyfield");
            DynamicObject ExRateTable = null;
            if (org != null) {
                ExRateTable = CurrencyHelper.getExRateTable((Long) org.getPkValue());//汇率表
            }
            // Without an org, a header currency or an exchange rate table, the raw grid column
            // sums are used unconverted. This path returns early, so the enable toggling and
            // calSummarySum below do not run.
            if (org == null || Currency == null || ExRateTable == null) {
                // 组织、币别、汇率表任何一个为空时，不进行汇率换算，直接取分录合计
                EntryGrid grid = (EntryGrid) getControl("fundsourceentry");
                BigDecimal sumOfYearAmt = grid.getSum("amount");
                BigDecimal sumOfAmt = grid.getSum("sumamount");
                this.getModel().setValue("sourceamount", sumOfYearAmt);
                this.getModel().setValue("sourcesumamount", sumOfAmt);
                this.getModel().setValue("projcetbugamt", sumOfAmt);
                this.getModel().setValue("proyearbudgetamt", sumOfYearAmt);
                this.getView().updateView("sourcesumamount");
                this.getView().updateView("sourceamount");
                return;
            }
            // The header currency is the conversion target for every row.
            Long tarCurId = (Long) Currency.getPkValue();
            Long exRateTableId = (Long) ExRateTable.getPkValue();
            for (DynamicObject row : entryEntity) {
                DynamicObject currentCur = row.getDynamicObject("currency");
                BigDecimal yearAmount = row.getBigDecimal("amount"); //年度金额
                // Rows with no currency, or a null or zero yearly amount, add nothing to the
                // yearly sum.
                if (currentCur != null && yearAmount != null && yearAmount.compareTo(BigDecimal.ZERO) != 0) {
                    Long srcCurId = (Long) currentCur.getPkValue();
                    // The rate is looked up for the current date, so saved totals can shift if
                    // rates change between edits.
                    BigDecimal exchangeRate = CurrencyHelper.getExChangeRate(srcCurId, tarCurId, exRateTableId, new Date());// 汇率
                    // A missing or zero rate falls back to 1, so the amount is added unconverted.
                    // Example: a row of 100 at rate 7.1 adds 710, but with no rate it adds 100.
                    if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        exchangeRate = BigDecimal.ONE;
                    }
                    yearAmount = yearAmount.multiply(exchangeRate);// 本币年度金额
                    sourceYearSum = sourceYearSum.add(yearAmount);// 本币年度合计

                }
                // The total amount is converted the same way as the yearly amount, with a second
                // rate lookup.
                BigDecimal sumAmount = row.getBigDecimal("sumamount");
                if (currentCur != null && sumAmount != null
                        && sumAmount.compareTo(BigDecimal.ZERO) != 0) {
                    Long srcCurId = (Long) currentCur.getPkValue();
                    BigDecimal exchangeRate = CurrencyHelper.getExChangeRate(srcCurId,
                            tarCurId, exRateTableId, new Date());
                    if (exchangeRate == null
                            || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        // 汇率没维护，默认为1
                        exchangeRate = BigDecimal.ONE;
                    }
                    sumAmount = sumAmount.multiply(exchangeRate);
                    sourceSum = sourceSum.add(sumAmount);
                }
                // Any row at all, even one skipped in both sums, counts as entry data and locks
                // the header fields.
                hasEntryData = true;
            }
            // The same sums fill both the source totals and the project budget fields, so each
            // pair always holds equal values.
            this.getModel().setValue("sourcesumamount", sourceSum);
            this.getModel().setValue("sourceamount", sourceYearSum);
            this.getModel().setValue("projcetbugamt", sourceSum);
            this.getModel().setValue("proyearbudgetamt", sourceYearSum);
        }
        // hasEntryData is true only when the entry is not empty, so an empty entry resets all four
        // amounts to zero and lets the user type them in.
        if (hasEntryData) {
            this.getView().setEnable(false, new String[]{"sourcesumamount", "projcetbugamt"});// 立项申请合计，项目预算金额不可手工维护，自动带出，and资金来源有数据
            this.getView().setEnable(false, new String[]{"sourceamount", "proyearbudgetamt"});// 年度合计，项目预算年度金额不可手工维护，自动带出，and资金来源有数据
        } else {
            this.getModel().setValue("sourcesumamount", BigDecimal.ZERO);
            this.getModel().setValue("sourceamount", BigDecimal.ZERO);
            this.getModel().setValue("projcetbugamt", BigDecimal.ZERO);
            this.getModel().setValue("proyearbudgetamt", BigDecimal.ZERO);
            this.getView().setEnable(true, new String[]{"sourcesumamount", "projcetbugamt"});// 立项申请合计，项目预算金额可手工维护 and 资金来源没有数据
            this.getView().setEnable(true, new String[]{"sourceamount", "proyearbudgetamt"});// 年度合计，项目预算年度金额可手工维护 and 资金来源没有数据
        }
        this.getView().updateView("sourcesumamount");
        this.getView().updateView("sourceamount");
        //配置信息栏合计
        calSummarySum();
    }

    /**
     * 配置信息计算
     */
    private void calSummarySum() {
        //项目收益
        Object in = this.getModel().getValue("proinbudgetsumamt");
        Object out = this.getModel().getValue("prooutbudgetsumamt");
        // A null in or out amount is treated as zero. Income is in minus out.
        BigDecimal proInComeAmt = (in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in).subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
        this.getModel().setValue("proincome", proInComeAmt);
        BigDecimal proOut = (out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out);
        if (proOut.compareTo(BigDecimal.ZERO) != 0) {
            // Yield is income divided by out, rounded half-up to 4 decimals and scaled to a
            // percentage. Example: in 150 and out 100 give income 50, then 0.5000 times 100 gives
            // 50. If out is zero, the yield is set to 0 so the division is never attempted.
            BigDecimal projectYield = proInComeAmt.divide(proOut, 4, 4).multiply(new BigDecimal(100));
            this.getModel().setValue("projectyield", projectYield);
        } else {
            this.getModel().setValue("projectyield", BigDecimal.ZERO);
        }

        Map<String, Object> propMap = new HashMap<String, Object>();
        // The font colour is set to red when income is negative and black otherwise, and it is
        // applied to both the income and yield controls.
        propMap.put("fc", (proInComeAmt.compareTo(BigDecimal.ZERO) < 0) ? "#FF0000" : "#000000");// 小于0，红色字体
        this.getView().updateControlMetadata("proincome", propMap);
        this.getView().updateControlMetadata("projectyield", propMap);

        //本币年度本年收益
        in = this.getModel().getValue("inamount");
        out = this.getModel().getValue("outamount");
        // The same income, yield and colouring rules are repeated for the current-year in and out
        // amounts.
        BigDecimal proInComeAmount = (in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in).subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
        this.getModel().setValue("expincomeamount", proInComeAmount);

        BigDecimal yearOut = (out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out);
        if (yearOut.compareTo(BigDecimal.ZERO) != 0) {

            BigDecimal yearProYield = proInComeAmount.divide(yearOut, 4, 4).multiply(new BigDecimal(100));
            this.getModel().setValue("yearproyield", yearProYield);
        } else {
            this.getModel().setValue("yearproyield", BigDecimal.ZERO);
        }

        propMap = new HashMap<String, Object>();
        propMap.put("fc", (proInComeAmount.compareTo(BigDecimal.ZERO) < 0) ? "#FF0000" : "#000000");
        this.getView().updateControlMetadata("expincomeamount", propMap);
        this.getView().updateControlMetadata("yearproyield", propMap);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the keypropconfig button is handled here; every click first goes to the base class.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "keypropconfig")) {
            this.showSpvConfigForm(true);
        }
    }

    /**
     * Opens the key-property condition dialog for the current workentity row. enableUpdate is
     * passed to the dialog as a string.
     */
    private void showSpvConfigForm(boolean enableUpdate) {
        DynamicObject sysBill = (DynamicObject) getModel().getValue("sysbill");
        // A selected system bill is required. Without one, a business exception stops the action
        // before any dialog opens.
        if (sysBill == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系统单据。", "ProjectApprovalPlugin_119", "pmgt-pmas-formplugin", new Object[0]));
        }
        // The supervision property record is loaded with the system bill's key. Its configurable
        // flag decides whether setup is allowed, and if not, a tip names the bill and nothing
        // opens.
        DynamicObject superViableProp = BusinessDataServiceHelper.loadSingle(sysBill.getPkValue(), "pmbs_spvprop");
        boolean configurable = superViableProp.getBoolean("configurable");
        if (!configurable) {
            String msg = String.format(ResManager.loadKDString("%s单据暂不支持设置关键属性。", "ProjectApprovalPlugin_97", "pmgt-pmas-formplugin", new Object[0]), superViableProp.getDynamicObject("sysbill").getString("name"));
            this.getView().showTipNotification(msg);
            return;
        }
        // The row's stored property id and JSON are passed in so the dialog can show the existing
        // setup.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("workentity");
        DynamicObject currentEntry = getModel().getEntryRowEntity("workentity", currentRowIndex);
        String spvPk = currentEntry.getString("keypropertyid");
        String spvJson = currentEntry.getString("keypropconfigjson");
        // With no project chosen, an empty project id is sent.
        DynamicObject project = ((DynamicObject) getModel().getDataEntity(true)).getDynamicObject("pro");
        String projectId = "";
        if (project != null) {
            projectId = project.getPkValue().toString();
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmbs_supervisepropcond");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("spv_prop_bill_pk", sysBill.getPkValue());
        formShowParameter.setCustomParam("spv_prop_pk", spvPk);
        formShowParameter.setCustomParam("spv_prop_json", spvJson);
        formShowParameter.setCustomParam("spv_project_id", projectId);
        formShowParameter.setCustomParam("spv_enable_update", String.valueOf(enableUpdate));
        // The dialog is modal, and its close result comes back to this plugin under the action id
        // supervisionconfig.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisionconfig"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns false if any project stage has two work items with the same name in the current
     * language. Rows with a blank name or no stage are ignored, and stages are grouped by name.
     */
    private boolean checkWorkItem(DynamicObjectCollection spvEntryEntities) {
        // A one-element array is used so the lambda below can clear the flag.
        boolean[] workItemOk = {true};
        spvEntryEntities.stream()
                .filter(spvEntry -> StringUtils.isNotBlank(getLocaleStringByLang(spvEntry)))
                .filter(spvEntry -> spvEntry.getDynamicObject("projectstage") != null)
                .collect(Collectors.groupingBy(spvEntry -> spvEntry.getDynamicObject("projectstage").getString("name")))
                .forEach((projectStageName, spvEntities) -> {
                    // Group size is compared with the distinct name count. Example: items A, A and
                    // B give 3 against 2, which triggers a tip shown for 3000 ms. Every stage with
                    // duplicates gets its own tip.
                    int originalSize = spvEntities.size();
                    long distinctCount = spvEntities.stream()
                            .map(this::getLocaleStringByLang)
                            .filter(Objects::nonNull)
                            .distinct()
                            .count();
                    if (originalSize != distinctCount) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("项目阶段“%s”存在同名工作项，请重新输入。", "ProjectApprovalPlugin_52", "pmgt-pmas-formplugin", new Object[0]), projectStageName), 3000);
                        workItemOk[0] = false;
                    }
                });
        return workItemOk[0];
    }

    /**
     * Picks the work item text for the request language: Simplified Chinese, Traditional Chinese,
     * or English for every other language.
     */
    private String getLocaleStringByLang(DynamicObject spvEntry) {
        ILocaleString workItemLocale = spvEntry.getLocaleString("workitem");
        Lang lang = RequestContext.get().getLang();
        String workItem;
        if ("zh_CN".equals(lang.name())) {
            workItem = workItemLocale.getLocaleValue_zh_CN();
        } else if ("zh_TW".equals(lang.name())) {
            workItem = workItemLocale.getLocaleValue_zh_TW();
        } else {
            workItem = workItemLocale.getLocaleValue_en();
        }

        return workItem;
    }

    /**
     * Handles the case where a dynamic field (key prefixed dynamickey_) is cleared to null, before
     * the change is applied.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is looked at.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (name.startsWith("dynamickey_") && newValue == null) {
            DynamicObjectCollection entryEntityCollects = getModel().getEntryEntity("entryentity_dynamic");
            if (!entryEntityCollects.isEmpty()) {
                int row = 0;
                String fieldType = "";
                // Finds the entryentity_dynamic row whose fieldkey matches the changed property.
                // If none matches, the field type stays empty and nothing is written.
                for (int i = 0; i < entryEntityCollects.size(); i++) {
                    DynamicObject object = (DynamicObject) entryEntityCollects.get(i);
                    if (object.get("fieldkey").equals(name)) {
                        row = i;
                        fieldType = (String) object.get("fieldtype");
                        break;
                    }
                }
                // Only assistant-data fields have their value written to the matching row's
                // fieldvalue, after conversion by convertDynamicFieldToString.
                if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
                    String targetValue = convertDynamicFieldToString(newValue, fieldType);
                    getModel().setValue("fieldvalue", targetValue, row);
                }
                return;
            }
        }
    }
}
