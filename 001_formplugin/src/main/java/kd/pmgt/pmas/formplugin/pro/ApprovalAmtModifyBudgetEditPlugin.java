/*
 * Form plugin for the approval amount change bill. Under budget control, on save or submit, it
 * validates the budget split rows in controlinfoentry. It then rebuilds the realbudgetentry grid
 * from them, merging rows that share budget item, undertaking organization, month and project. It
 * also drives two picker dialogs on controlinfoentry: the item-name button opens a budget entry
 * selector, and the project-name button opens a shared-dimension tree filtered by the row's
 * undertaking organization. Each dialog reports back through closedCallBack, keyed by the action
 * id it was opened with, and writes into whichever controlinfoentry row is current at that moment.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.DimShareType;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.TimeUtils;

public class ApprovalAmtModifyBudgetEditPlugin extends AbstractPmasBillPlugin {

    private static final Log logger = LogFactory.getLog(ApprovalAmtModifyBudgetEditPlugin.class);

    /**
     * Hooks this plugin to the button clicks of the two text fields, which click handles, and to
     * the F7 lookup of ctrloutitem. Each control is null-checked, so a layout without it does not
     * fail registration.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit ctrlOutItemName = this.getView().getControl("ctrloutitemname");
        if (ctrlOutItemName != null) {
            ctrlOutItemName.addButtonClickListener(this);
        }
        TextEdit entryProName = this.getView().getControl("entryproname");
        if (entryProName != null) {
            entryProName.addButtonClickListener(this);
        }
        BasedataEdit ctrlOutItem = (BasedataEdit) this.getControl("ctrloutitem");
        if (ctrlOutItem != null) {
            ctrlOutItem.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Acts only for the save and submit operations. When the control mode is the not-controlled
     * value it returns early and leaves realbudgetentry exactly as it was. Otherwise a failed
     * validation cancels the operation, and a passed one rebuilds realbudgetentry before the save
     * goes ahead and refreshes that grid so the merged rows are shown.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        if (StringUtils.equals("save",operateKey) || StringUtils.equals("submit",operateKey)) {
            DynamicObject dataEntity = model.getDataEntity();
            String budgetControlMode = dataEntity.getString("budgetcontrolmode");
            //不进行预算控制
            if (StringUtils.equals(BudgetCtlModeEnum.NOTCONTROL.getValue(), budgetControlMode)) {
                return;
            }
            //预算控制
            if (this.validateBudgetEntry(model,dataEntity)) {
                //校验通过
                this.setRealBudgetEntry(model,dataEntity);
                this.getView().updateView("realbudgetentry");
            } else {
                //校验不通过
                args.setCancel(true);
            }
        }
    }

    /**
     * Checks run only when the split type is total-amount split; every other split type passes.
     * Under total-amount split the bill needs at least one controlinfoentry row and a nonzero
     * proyearbudgetamt. The first failed check shows a tip and returns false.
     */
    protected boolean validateBudgetEntry(IDataModel model, DynamicObject dataEntity){
        DynamicObjectCollection controlInfoEntryCol = model.getEntryEntity("controlinfoentry");
        String splitType = dataEntity.getString("splittype");
        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(),splitType)){
            int controlInfoSize = controlInfoEntryCol.size();
            if (controlInfoSize == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写预算分摊明细。", "ApprovalAmtModifyBudgetEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                return false;
            }
            BigDecimal outAmount = dataEntity.getBigDecimal("proyearbudgetamt");
            if (outAmount.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("项目立项年度金额不能为0。", "ApprovalAmtModifyBudgetEditPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                return false;
            }

        }
        return true;
    }

    /**
     * Clears realbudgetentry and refills it from controlinfoentry, copying item, name,
     * organization, period, project and the after, before and difference amounts. A line whose key
     * matches an existing row is folded into that row by checkIsRepeat instead of being appended.
     * The filled collection is then pushed back with updateEntryCache.
     */
    protected void setRealBudgetEntry(IDataModel model, DynamicObject dataEntity){
        model.deleteEntryData("realbudgetentry");
        String splitType = dataEntity.getString("splittype");
        DynamicObjectCollection controlInfoEntryCol = model.getEntryEntity("controlinfoentry");
        DynamicObjectCollection realBudgetEntry = this.getModel().getEntryEntity("realbudgetentry");
        for (DynamicObject controlInfo : controlInfoEntryCol) {
            DynamicObject budgetitem = controlInfo.getDynamicObject("ctrloutitem");
            String ctrloutItemName = controlInfo.getString("ctrloutitemname");
            DynamicObject undertakeOrg = controlInfo.getDynamicObject("undertakeorg");
            Date undertakePeriod = controlInfo.getDate("undertakeperiod");
            // The month below comes from the default value of the defmonth combo, not from any
            // value chosen on the bill.
            ComboProp prop = (ComboProp) getModel().getProperty("defmonth");
            Object month = prop.getDefValue();
            // Under total-amount split the period keeps its year but its month is replaced. A
            // default of "3" becomes Calendar.MONTH 2, which is March, and a missing default falls
            // back to January. This lets lines of the same year merge in checkIsRepeat when their
            // other keys match.
            if(StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(),splitType)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(undertakePeriod);
                if (month != null) {
                    calendar.set(Calendar.MONTH, Integer.parseInt(month.toString())-1);
                } else {
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                }
                undertakePeriod = calendar.getTime();
            }
            long entryproid = controlInfo.getLong("entryproid");
            BigDecimal realundertakeamt = controlInfo.getBigDecimal("afterundertakeamt");
            // When an existing row has absorbed this line's amounts, no new row is created for it.
            if(checkIsRepeat(controlInfo,budgetitem,undertakePeriod,realundertakeamt)){
                continue;
            }
            DynamicObject newEntry = new DynamicObject(realBudgetEntry.getDynamicObjectType());
            newEntry.set("realbudgetitem",budgetitem);
            newEntry.set("realprobudgetname",ctrloutItemName);
            newEntry.set("realundertakeorg",undertakeOrg);
            newEntry.set("realundertakeperiod",undertakePeriod);
            newEntry.set("realproname",controlInfo.get("entryproname"));
            newEntry.set("realpronumber",controlInfo.get("entrypronumber"));
            newEntry.set("realproid",entryproid);
            newEntry.set("realundertakeamt",realundertakeamt);
            newEntry.set("realbeforeamt",controlInfo.get("undertakeamt"));
            newEntry.set("realdifferenceamt",controlInfo.get("differundertakeamt"));
            realBudgetEntry.add(newEntry);
        }
        this.getModel().updateEntryCache(realBudgetEntry);
    }

    /**
     * Scans each realbudgetentry row in the model and treats it as a match when budget item,
     * undertaking organization and project id are equal and the periods pass
     * TimeUtils.isSameMonth. A missing item or organization is compared as 0, so two missing
     * values match. On a match it adds this line's afterundertakeamt, undertakeamt and
     * differundertakeamt to the row's real, before and difference amounts, and then returns true.
     * Example: two lines with equal keys and after-amounts 100 and 50 give one row holding 150.
     */
    protected boolean checkIsRepeat(DynamicObject controlInfo, DynamicObject budgetitem, Date undertakePeriod, BigDecimal realUndertakeAmt) {
        boolean isContinue = false;
        int rowCount = this.getModel().getEntryRowCount("realbudgetentry");
        for (int i = 0; i<rowCount; i++) {
            Object budgetitemPK = budgetitem==null? 0 :budgetitem.getPkValue();
            Object undertakeOrgPK = controlInfo.getDynamicObject("undertakeorg") == null ? 0:controlInfo.getDynamicObject("undertakeorg").getPkValue();
            Long entryproid = controlInfo.getLong("entryproid");
            Object realbudgetitemPK = this.getModel().getValue("realbudgetitem",i) == null ? 0 : ((DynamicObject) this.getModel().getValue("realbudgetitem",i)).getPkValue();
            Object realundertakeorgPK = this.getModel().getValue("realundertakeorg",i) == null ? 0 : ((DynamicObject) this.getModel().getValue("realundertakeorg",i)).getPkValue();
            if(Objects.equals(budgetitemPK, realbudgetitemPK) && Objects.equals(undertakeOrgPK, realundertakeorgPK)
                    && TimeUtils.isSameMonth(undertakePeriod,(Date) this.getModel().getValue("realundertakeperiod",i))
                    && entryproid.equals(this.getModel().getValue("realproid",i))) {
                this.getModel().setValue("realundertakeamt",((BigDecimal) this.getModel().getValue("realundertakeamt",i)).add(realUndertakeAmt),i);
                this.getModel().setValue("realbeforeamt",((BigDecimal) this.getModel().getValue("realbeforeamt",i)).add(controlInfo.getBigDecimal("undertakeamt")),i);
                this.getModel().setValue("realdifferenceamt",((BigDecimal) this.getModel().getValue("realdifferenceamt",i)).add(controlInfo.getBigDecimal("differundertakeamt")),i);
                isContinue = true;
            }
        }
        return isContinue;
    }

    /**
     * Handles the button clicks registered in registerListener, choosing a branch by the
     * lower-cased control key. selectRow is the controlinfoentry row that is current at click
     * time.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        int selectRow = control.getModel().getEntryCurrentRowIndex("controlinfoentry");
        // The budget entry selector is refused until a project is chosen on the bill. It receives
        // this bill's form id as key_formId and answers through the ctrloutitemname callback.
        if (StringUtils.equals("ctrloutitemname",key)) {
            if (this.getModel().getValue("project") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ApprovalAmtModifyBudgetEditPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmas_selectbudgetentry");
            showParameter.setCustomParam("key_formId","pmas_approval_amtmodify");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "ctrloutitemname"));
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("entryproname", key)) {
            DynamicObject undertakeOrg = (DynamicObject) this.getModel().getValue("undertakeorg",selectRow);
            if (undertakeOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择承担组织。","ApprovalAmtModifyBudgetEditPlugin_3","pmgt-pmas-formplugin",new Object[0]));
                return;
            }
            HashMap<String, Object> map = new HashMap<>(16);
            map.put("formId", "eb_sharedimensiontreef7");
            //当前表单的数据包转换成json对象
            DynamicObject obj = this.getModel().getDataEntity(true);
            String formId = obj.getDynamicObjectType().getName();
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(obj.getDynamicObjectType());
            DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
            dcJsonSerializer.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            String serializeObjStr = dcJsonSerializer.serializeToString(obj,null);
            map.put("dynamicObject",serializeObjStr);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCustomParam("billNumber",formId);
            // 填错参数返回的项目名称
            showParameter.setCustomParam("fieldNumber", "controlinfoentry.entryproname");
            showParameter.setCustomParam("ischeckData",Boolean.TRUE);
            showParameter.setCustomParam("isMul",Boolean.FALSE);
            logger.info("立项调用企业绩效云选择预算项目接口参数billNumber：{}，dynamicObject：{}，serializeObjStr：{}",formId,obj,serializeObjStr);
            // 预算过滤
            List<Map<String, String>> budgetMapList = new ArrayList<>(10);
            Map<String,String> budgetFilterMap = new HashMap<>(16);
            budgetFilterMap.put("key","controlinfoentry.undertakeorg");
            budgetFilterMap.put("value",undertakeOrg.getString("number"));
            budgetFilterMap.put("type",DimShareType.BASEDATA.getIndex());
            budgetFilterMap.put("dimtype",DimShareType.BUDGETDIM.getIndex());
            budgetMapList.add(budgetFilterMap);
            String budgetFilterJson = SerializationUtils.toJsonString(budgetMapList);
            showParameter.setCustomParam("budgetfilter", budgetFilterJson);
            logger.info("立项调用企业绩效云选择预算项目接口预算数过滤：{}，serializeObjStr：{}",budgetMapList,budgetFilterJson);

            // 业务组织过滤
            List<Map<String, String>> powerMapList = new ArrayList<>(16);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org",selectRow);
            if (org != null) {
                Map<String,String> powerFilterMap = new HashMap<>(16);
                powerFilterMap.put("key","org");
                powerFilterMap.put("value",org.getString("number"));
                //联动过滤类型
                powerFilterMap.put("type", DimShareType.BASEDATA.getIndex());
                powerFilterMap.put("dimtype", DimShareType.BUDGETDIM.getIndex());
                powerMapList.add(powerFilterMap);
            }
            if (powerMapList.size() > 0) {
                String powerFilterJson = SerializationUtils.toJsonString(powerMapList);
                showParameter.setCustomParam("relation", powerFilterJson);
                logger.info("立项调用企业绩效云选择预算项目接口业务组织过滤：{}，serializeObjStr：{}",powerMapList,powerFilterJson);
            }

            // The selectProject action id routes the picker's result to the second branch of
            // closedCallBack.
            CloseCallBack ccb = new CloseCallBack(this,"selectProject");
            showParameter.setCloseCallBack(ccb);

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //定义页面的样式
            StyleCss css = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(css);
            //弹出接口页面
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Writes dialog results into the controlinfoentry row that is current when the dialog closes.
     * A null return, as from a dialog closed without a choice, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("ctrloutitemname",actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
                DynamicObject entryEntity = (DynamicObject)returnData;
                // The selector returns one entry object, whose budgetitem and probudgetitemname
                // fill the row's item and its shown name.
                this.getModel().setValue("ctrloutitem", entryEntity.get("budgetitem"),entryCurrentRowIndex);
                this.getModel().setValue("ctrloutitemname", entryEntity.get("probudgetitemname"),entryCurrentRowIndex);
            }
        } else if (StringUtils.equals("selectProject",actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if(returnData == null || returnData.isEmpty()){
                return;
            }
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
            // The picker was opened with isMul false, so only the first selected row is used. Its
            // number, name and primary key fill the row's project fields, and the key later
            // becomes realproid.
            ListSelectedRow row = returnData.get(0);
            this.getModel().setValue("entrypronumber",row.getNumber(),entryCurrentRowIndex);
            this.getModel().setValue("entryproname",row.getName(),entryCurrentRowIndex);
            this.getModel().setValue("entryproid",row.getPrimaryKeyValue(),entryCurrentRowIndex);
        }
    }
}
