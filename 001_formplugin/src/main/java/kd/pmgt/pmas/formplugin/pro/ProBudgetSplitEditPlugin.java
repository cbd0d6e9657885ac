/*
 * Edit form logic for a project approval budget split bill, which works on three entries: the
 * split detail rows in controlinfoentry, the per-budget-item summary in budgetout, and
 * realbudgetentry, which is rebuilt from the split rows. Users fill split rows through picker
 * dialogs opened from button clicks in click(). The chosen values come back through closedCallBack
 * and are written into the split row that is current at that moment. The summarybudget operation
 * groups split amounts by budget item into budgetout, asking for confirmation first when budgetout
 * already has rows. Save and submit style operations rebuild realbudgetentry, merging rows with
 * the same item, org, month and project, unless the control mode is not-control. The header
 * outamount drives the footer total of the budgetout grid, and splittype and budgetcontrolmode
 * decide which split fields are required.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.DimShareType;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.TimeUtils;

/**
 * 项目立项--预算分摊 表单插件
 */
public class ProBudgetSplitEditPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Used only in click() to log the parameters passed to the project picker dialog.
     */
    private final static Log logger = LogFactory.getLog(ProBudgetSplitEditPlugin.class);
    private final static String OPERATE_APPROVAL_SUBMIT = "approvalsubmit";
    private final static String OPERATION_REPROT_SUBMIT="reportsubmit";

    @Override
    public void afterBindData(EventObject e) {
        // Runs after every bind so the footer total and the required flags match loaded data, not
        // only data changed by edits.
        super.afterBindData(e);
        // 设置预算项目分摊明细面板--预算项目汇总行数据
        setOutBudgetEntrySumRow();
        
        // 根据分摊类型控制预算项目是否必录
        controlBudgetItemMustInput();
    }
    
    /**
     * 根据分摊类型控制预算项目是否必录
     */
    protected void controlBudgetItemMustInput(){
    	// Both flags are first reset to optional and then raised one by one, so changing the split
    	// type back clears a requirement set earlier; the null checks cover forms where a control
    	// is absent.
    	String splitType = getModel().getDataEntity().getString("splittype");
    	String budgetcontrolmode = getModel().getDataEntity().getString("budgetcontrolmode");
    	TextEdit ctrloutitemname = (TextEdit)this.getControl("ctrloutitemname");
    	TextEdit entryproname = (TextEdit)this.getControl("entryproname");
    	if(ctrloutitemname != null) {
    		ctrloutitemname.setMustInput(false);
    	}
    	if(entryproname != null) {
    		entryproname.setMustInput(false);
    	}
    	
    	// The budget item name becomes required only for the budget-amount split type.
    	if(StringUtils.equals(SplitTypeEnum.BUDGETAMTSPLIT.getValue(), splitType)) {
    		if(ctrloutitemname != null) {
        		ctrloutitemname.setMustInput(true);
        	}
    	}
    	
    	// The project name requirement depends only on the control mode being control-and-adjust,
    	// independent of the split type.
    	if(StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetcontrolmode)) {
    		if(entryproname != null) {
        		entryproname.setMustInput(true);
        	}
    	}
    	
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button clicks on these two text fields are delivered to click(), which opens the
        // selection dialogs; unlike controlBudgetItemMustInput, these casts assume the controls
        // exist.
        TextEdit ctrlOutItemName = (TextEdit) this.getView().getControl("ctrloutitemname");
        ctrlOutItemName.addButtonClickListener(this);
        
        TextEdit entryProName =  (TextEdit) this.getView().getControl("entryproname");
        entryProName.addButtonClickListener(this);
        
        // The F7 list for ctrloutitem is narrowed in beforeF7Select by the project kind's
        // settings.
        BasedataEdit ctrlOutItem = (BasedataEdit) this.getControl("ctrloutitem");
        ctrlOutItem.addBeforeF7SelectListener(this);
        
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        // When budgetout already has rows, the user is asked first and the rebuild runs later in
        // confirmCallBack under the same callback id; with no rows the merge runs at once. The
        // operation itself is not cancelled in either case.
        if (StringUtils.equals("summarybudget", operateKey)) {
            // 汇总预算按钮逻辑
            int budgetRowCount = model.getEntryRowCount("budgetout");
            if (budgetRowCount > 0) {
                //有预算项目数据
                getView().showConfirm(ResManager.loadKDString("汇总预算将重新计算“预算明细金额”，是否继续？",
                    "ProBudgetSplitEditPlugin_10", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("summarybudget"));
            } else {
                // 预算项目无数据，直接从分摊明细带出预算项目
                DynamicObjectCollection controlInfoEntry = model.getEntryEntity("controlinfoentry");
                this.mergeToBudgetEntry(controlInfoEntry);
            }

        } else if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)
                || StringUtils.equals("approvalsubmit", operateKey)||StringUtils.equals("reportsubmit", operateKey)) {
            DynamicObject dataEntity = model.getDataEntity();
            String budgetControlMode = dataEntity.getString("budgetcontrolmode");
            
            // In not-control mode realbudgetentry is left untouched and the operation continues
            // without validation.
            if(StringUtils.equals(BudgetCtlModeEnum.NOTCONTROL.getValue(),budgetControlMode))
                return;
            
            // May cancel the operation through args when the total-amount checks fail.
            this.setRealBudgetEntry(model, dataEntity, args);
        }
        
    }
    
    /**
     * 获取预算项目分摊明细并赋值到实际预算实体
     * @param model 模型
     * @param dataEntity 实体数据
     * @param args 参数类
     */
    private void setRealBudgetEntry(IDataModel model, DynamicObject dataEntity, BeforeDoOperationEventArgs args){
        // Clearing first makes the rebuild repeatable, so repeated saves do not pile up rows, and
        // new rows start again from index 0.
        model.deleteEntryData("realbudgetentry");
        String splitType = dataEntity.getString("splittype");
        //分摊明细
        DynamicObjectCollection controlInfoEntryCol = model.getEntryEntity("controlinfoentry");
        // A total-amount split needs at least one detail row and a nonzero yearly amount; the
        // amount is compared without a null check.
        if(StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
        	// 控制年度总额做一个分割验证
        	int controlInfoSize = controlInfoEntryCol.size();
            if(controlInfoSize == 0) {
            	getView().showTipNotification(ResManager.loadKDString("请填写预算分摊明细。", "ProBudgetSplitEditPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
            	args.setCancel(true);
            	return;
            }
            
            BigDecimal outAmount = dataEntity.getBigDecimal("proyearbudgetamt");
            if(outAmount.compareTo(BigDecimal.ZERO) == 0) {
            	getView().showTipNotification(ResManager.loadKDString("项目立项年度金额不能为0。", "ProBudgetSplitEditPlugin_9", "pmgt-pmas-formplugin", new Object[0]));
            	args.setCancel(true);
            	return;
            }
        }
        // Counts only rows actually created; rows merged into an existing one do not advance it,
        // so it always points at the row just appended.
        int rowIndex = 0;
        for (DynamicObject controlInfo : controlInfoEntryCol) {
        	//预算项目
            DynamicObject budgetitem = controlInfo.getDynamicObject("ctrloutitem");
            //预算名称
            String ctrloutItemName = controlInfo.getString("ctrloutitemname");
            //承担组织
            DynamicObject undertakeOrg = controlInfo.getDynamicObject("undertakeorg");
            //承担期间
            Date undertakePeriod = controlInfo.getDate("undertakeperiod");
            
            //默认月份
            ComboProp prop = (ComboProp) this.getModel().getProperty("defmonth");
 
            // The default value from the defmonth field metadata is used, not a value entered on
            // the bill.
            Object month = prop.getDefValue();
            
            // For a total-amount split the period keeps its year and day, and its month is
            // replaced by the default month. The combo value is 1-based, so "3" becomes
            // Calendar.MONTH 2, which is March; a period in August becomes March of the same year.
            // With no default value the month becomes January.
            if(StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
            	Calendar calendar = Calendar.getInstance();
            	calendar.setTime(undertakePeriod);
            	if(month != null) {
            		calendar.set(Calendar.MONTH, Integer.parseInt(month.toString()) - 1);
            	} else {
            		calendar.set(Calendar.MONTH, 0);
            	}
            	undertakePeriod = calendar.getTime();
            }
            //项目id
            long entryproid = controlInfo.getLong("entryproid");
            //承担金额
            BigDecimal realundertakeamt = controlInfo.getBigDecimal("undertakeamt");
            //判断数据是否已经存在
            if (this.checkIsRepeat(controlInfo, budgetitem, undertakePeriod, realundertakeamt))
                continue;
            // 新增一行实际预算
            model.createNewEntryRow("realbudgetentry");
            model.setValue("realbudgetitem", budgetitem, rowIndex);
            model.setValue("realprobudgetname", ctrloutItemName, rowIndex);
            model.setValue("realundertakeorg", undertakeOrg, rowIndex);
            model.setValue("realundertakeperiod", undertakePeriod, rowIndex);
            // 项目名称、项目编码、项目Id
            model.setValue("realproname", controlInfo.get("entryproname"), rowIndex);
            model.setValue("realpronumber", controlInfo.get("entrypronumber"), rowIndex);
            model.setValue("realproid", entryproid, rowIndex);

            model.setValue("realundertakeamt", realundertakeamt, rowIndex);
            rowIndex++;
        }
        // Refreshes the grid once after all the setValue calls.
        this.getView().updateView("realbudgetentry");
    }
    
    /**
     * 判断实体信息是否重复
     * @param controlInfo 分摊明细-单据体
     * @param budgetitem 分摊明细-预算项目
     * @param undertakePeriod 分摊明细-承担期间，总额分摊时已取默认月份
     * @param realUndertakeAmt 分摊明细-承担金额
     * @return boolean
     */
    private boolean checkIsRepeat(DynamicObject controlInfo, DynamicObject budgetitem, Date undertakePeriod, BigDecimal realUndertakeAmt) {
    	// Scans every existing realbudgetentry row. A row matches when the budget item PK, the
    	// undertaking org PK, the calendar month of the period and the project id are all equal. A
    	// missing item or org counts as 0, so two rows that both lack an item can still match.
    	// Each matching row gets the amount added, and the method returns true if any row matched.
    	// Example: two split rows with the same item, org and project, in the same month, with
    	// amounts 100 and 50, give one row of 150.
    	boolean isContinue = false;
    	int rowCount = this.getModel().getEntryRowCount("realbudgetentry");
    	for (int i = 0; i < rowCount; i++) {
    		Object budgetitemPK = budgetitem == null ? 0 : budgetitem.getPkValue();
            Object undertakeOrgPK = controlInfo.getDynamicObject("undertakeorg") == null ? 0 : controlInfo.getDynamicObject("undertakeorg").getPkValue();
            Long entryproid = controlInfo.getLong("entryproid");
            
            Object realbudgetitemPK = this.getModel().getValue("realbudgetitem", i) == null ? 0 : ((DynamicObject)this.getModel().getValue("realbudgetitem", i)).getPkValue();
            Object realundertakeorgPK = this.getModel().getValue("realundertakeorg", i) == null ? 0 : ((DynamicObject)this.getModel().getValue("realundertakeorg", i)).getPkValue();
            
    		if (Objects.equals(budgetitemPK, realbudgetitemPK)
                    && Objects.equals(undertakeOrgPK, realundertakeorgPK)
                    //月汇总
                    && TimeUtils.isSameMonth(undertakePeriod, (Date) this.getModel().getValue("realundertakeperiod", i))
                    && entryproid.equals(this.getModel().getValue("realproid", i))) {
    			// 更新金额
    			this.getModel().setValue("realundertakeamt", ((BigDecimal) this.getModel().getValue("realundertakeamt", i)).add(realUndertakeAmt), i);
    			isContinue = true;
    		}
    	}
    	return isContinue;
    }
    
    
    /**
     * 汇总预算获取分摊明细数据，带到预算项目分摊明细面板
     * @param controlInfoEntryCol 分摊明细-分录
     */
    private void mergeToBudgetEntry(DynamicObjectCollection controlInfoEntryCol) {
    	// Works on the live budgetout collection rather than through model row calls, so
    	// updateEntryCache and updateView at the end are needed to push the changes to the model
    	// cache and to the grid.
    	DynamicObjectCollection budgetEntryCol = this.getModel().getEntryEntity("budgetout");
    	DynamicObjectType budgetEntryType = budgetEntryCol.getDynamicObjectType();
    	Map<String, BigDecimal> budgetAmtMap = new HashMap<>();
    	BigDecimal totalAllAmt = BigDecimal.ZERO;
    	//data structure transfer from the entry collection to the map
    	for (int i = 0; i < controlInfoEntryCol.size(); i ++) {
    		DynamicObject controlInfoEntry = controlInfoEntryCol.get(i);
    		DynamicObject ctrlBudgetItem = controlInfoEntry.getDynamicObject("ctrloutitem");
    		if(ctrlBudgetItem != null) {
    			if(!budgetAmtMap.containsKey(ctrlBudgetItem.getString("id"))) {
        			BigDecimal ctrlCurrentAmt = controlInfoEntry.getBigDecimal("undertakeamt");
        			budgetAmtMap.put(ctrlBudgetItem.getString("id"), ctrlCurrentAmt);
        		} else {
        			BigDecimal ctrlCurrentAmt = budgetAmtMap.get(ctrlBudgetItem.getString("id"));;
        			ctrlCurrentAmt = ctrlCurrentAmt.add(controlInfoEntry.getBigDecimal("undertakeamt"));
        			budgetAmtMap.put(ctrlBudgetItem.getString("id"), ctrlCurrentAmt);
        		}
    		}
    		
    	}
    	// The second pass overwrites, and does not add to, the amount of an existing budgetout row
    	// with the same item, and appends a row for any item not found; totalAllAmt sums every map
    	// value, 200 in the example.
    	for (Map.Entry<String, BigDecimal> entry : budgetAmtMap.entrySet()) {
    		BigDecimal totalAmt = entry.getValue();
    		totalAllAmt = totalAllAmt.add(totalAmt);
    		boolean isExist = false;
    		for (int i = 0; i < budgetEntryCol.size(); i ++) {
    			DynamicObject budgetEntryObj = budgetEntryCol.get(i);
    			DynamicObject budgetItem = budgetEntryObj.getDynamicObject("outitem");
    			if(budgetItem != null) {
    				if(StringUtils.equals(budgetItem.getString("id"), entry.getKey())) {
        				isExist = true;
        				budgetEntryObj.set("bdoutamount", totalAmt);
        			}
    			}
    			
    			
    		}
    		if (!isExist) {
    			// Rows built outside the model need an id, so one is generated from the entry type
    			// through ORM.
    			DynamicObject newBudgetEntry = new DynamicObject(budgetEntryType);
                ORM orm = ORM.create();
                // 给id赋值
                long entryId = orm.genLongId(budgetEntryType);
    			newBudgetEntry.set("id", entryId);
    			// Loads the budget item from pmbs_budgetitem by its id to fill both the base data
    			// field and the item name.
    			DynamicObject budgetItem = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmbs_budgetitem");
    			newBudgetEntry.set("outitem", budgetItem);
    			newBudgetEntry.set("bdoutamount", totalAmt);
    			newBudgetEntry.set("outitemname", budgetItem.getString("name"));
    			budgetEntryCol.add(newBudgetEntry);
    		}
    	}
    	this.getModel().updateEntryCache(budgetEntryCol);
    	this.getView().updateView("budgetout");
    	// Both header amounts receive the same total; propertyChanged reacts to outamount by
    	// refreshing the footer total.
    	this.getModel().setValue("outamount", totalAllAmt);
    	this.getModel().setValue("proyearbudgetamt", totalAllAmt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if(StringUtils.equals("outamount", propName)){
            // 设置预算项目分摊明细面板--预算项目汇总行数据
            this.setOutBudgetEntrySumRow();
        }else if(StringUtils.equals("splittype", propName)) {
        	//根据分摊类型控制预算项目是否必录
        	this.controlBudgetItemMustInput();
        }
    }

    /**
     * Binds a JSON serializer to the metadata type registered under entityNumber and deserializes
     * the string into that type. The result is an unchecked cast to the caller's T, so a
     * mismatched target fails at the caller's assignment.
     */
    public static <T>  T deSerializedToDynaObj(String entityNumber, String bizDataJson) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        return (T) jser.deserializeFromString(bizDataJson, null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lowercased so that it matches the lowercase literals compared below.
        String key = c.getKey().toLowerCase();
        // 注意区分用户选择和代码控制
        int selectRow = c.getModel().getEntryCurrentRowIndex("controlinfoentry");

        if (StringUtils.equals("ctrloutitemname", key)) {
            //预算项目
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmas_selectbudgetentry");
            showParameter.setCustomParam("key_formId", "pmas_pro_approval");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "ctrloutitemname"));
            this.getView().showForm(showParameter);
        }
        else if(StringUtils.equals("entryproname", key)) {
        	// 项目名称
        	//  获取承担组织
        	DynamicObject undertakeOrg = (DynamicObject) this.getModel().getValue("undertakeorg", selectRow);
        	// The undertaking org is required because its number becomes the budget filter passed
        	// to the picker.
        	if(undertakeOrg == null) {
        		getView().showTipNotification(ResManager.loadKDString("请选择承担组织。", "ProBudgetSplitEditPlugin_11", "pmgt-pmas-formplugin", new Object[0]));
        		return;
        	}
        	
        	// Parameter map for createFormShowParameter, where formId selects the shared-dimension
        	// tree picker.
        	Map<String, Object> map = new HashMap<String, Object>(16);
        	map.put("formId","eb_sharedimensiontreef7");
        	
        	// The whole bill is serialized to JSON, including non-database properties and full
        	// locale values, and is passed as dynamicObject, with the bill type name sent as
        	// billNumber.
        	DynamicObject obj = this.getModel().getDataEntity(true);
            String formId = obj.getDynamicObjectType().getName();
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(obj.getDynamicObjectType());
            DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
            dcJsonSerializer.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            String serializeObjStr = dcJsonSerializer.serializeToString(obj, null);
            map.put("dynamicObject",serializeObjStr);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCustomParam("billNumber", formId);
            showParameter.setCustomParam("fieldNumber", "controlinfoentry.entryproname");
            showParameter.setCustomParam("ischeckData", Boolean.TRUE);
            showParameter.setCustomParam("isMul", Boolean.FALSE);
            logger.info("立项调用企业绩效云选择预算项目接口参数billNumber：{}，dynamicObject：{}，serializeObjStr：{}", formId, obj, serializeObjStr);
            // 预算数过滤
            List<Map<String,String>> budgetMapList=new ArrayList<Map<String,String>>(10);
            // Budget filter with one entry: the field path as key, the org number as value, and
            // base data and budget dimension type indexes, sent as a JSON list.
            Map<String,String> budgetFilterMap=new HashMap<String, String>(16);
            budgetFilterMap.put("key","controlinfoentry.undertakeorg");

            budgetFilterMap.put("value",undertakeOrg.getString("number"));
            budgetFilterMap.put("type", DimShareType.BASEDATA.getIndex());
            budgetFilterMap.put("dimtype",DimShareType.BUDGETDIM.getIndex());
            budgetMapList.add(budgetFilterMap);
            String budgetFilterJson = SerializationUtils.toJsonString(budgetMapList);
            showParameter.setCustomParam("budgetfilter", budgetFilterJson);
            logger.info("立项调用企业绩效云选择预算项目接口预算数过滤：{}，serializeObjStr：{}",budgetMapList, budgetFilterJson);
            // 业务组织过滤
            List<Map<String,String>> powerMapList=new ArrayList<Map<String,String>>(16);
            // The org is optional; when it is null the relation parameter is not sent at all.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", selectRow);
            if(org != null) {
            	Map<String,String> powerFilterMap=new HashMap<String, String>(16);
                powerFilterMap.put("key","org");
                powerFilterMap.put("value",org.getString("number"));
                powerFilterMap.put("type", DimShareType.BASEDATA.getIndex());
                powerFilterMap.put("dimtype",DimShareType.BUDGETDIM.getIndex());
                powerMapList.add(powerFilterMap);
            }
            
            if(powerMapList.size() > 0) {
            	String powerFilterJson = SerializationUtils.toJsonString(powerMapList);
                showParameter.setCustomParam("relation", powerFilterJson);
                logger.info("立项调用企业绩效云选择预算项目接口业务组织过滤：{}，serializeObjStr：{}",powerMapList, powerFilterJson);
            }
            // 回调
            CloseCallBack ccb = new CloseCallBack(this, "selectProject");
            showParameter.setCloseCallBack(ccb);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("ctrloutitemname", actionId)) {
            // A null result means the dialog closed without a choice, so the row stays unchanged.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                //数据结果解析
            	int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
                DynamicObject entryEntity = (DynamicObject) returnData;
                this.getModel().setValue("ctrloutitem", entryEntity.get("budgetitem"), entryCurrentRowIndex);
                this.getModel().setValue("ctrloutitemname", entryEntity.get("probudgetitemname"), entryCurrentRowIndex);
            }
        }
        else if (StringUtils.equals("selectProject", actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            // 当前选中的行
        	int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
            // The picker was opened with isMul false, so only the first selected row is used, and
            // its number, name and primary key fill the current row.
            ListSelectedRow row = returnData.get(0);
            // 给对应行的项目编码、名称和id赋值。
            this.getModel().setValue("entrypronumber", row.getNumber(), entryCurrentRowIndex);
            this.getModel().setValue("entryproname", row.getName(), entryCurrentRowIndex);
            this.getModel().setValue("entryproid", row.getPrimaryKeyValue(), entryCurrentRowIndex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
    {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result triggers the rebuild; any other result leaves budgetout as it was.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
        {
            String key = messageBoxClosedEvent.getCallBackId();
            if (StringUtils.equals("summarybudget", key))
            {
            	// 清空预算项目分摊明细分录
            	this.getModel().deleteEntryData("budgetout");
            	this.getModel().updateCache();
            	DynamicObjectCollection controlInfoEntry = this.getModel().getEntryEntity("controlinfoentry");
            	// 重新生成预算项目分摊明细分录行
            	this.mergeToBudgetEntry(controlInfoEntry);
            }

        }
    }

    /**
     * 设置预算项目分摊明细面板--预算项目汇总行数据
     */
    protected void setOutBudgetEntrySumRow(){
        // The footer cell of bdoutamount shows the header outamount formatted in the bill
        // currency, not a sum of grid rows; it stays in step because propertyChanged calls this
        // method whenever outamount changes.
        EntryGrid budgetOutEntry = (EntryGrid)this.getControl("budgetout");
        // 和单据头【立项金额】进行同步
        BigDecimal outAmount = this.getModel().getDataEntity().getBigDecimal("outamount");
        Map<String,String> floatButtomData = new HashMap<>();
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currencyfield");
        floatButtomData.put("bdoutamount", CurrencyFormatUtil.getAfterFormatString(currency,outAmount));
        budgetOutEntry.setFloatButtomData(floatButtomData);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    	String name = e.getProperty().getName();
    	// The cast assumes the F7 opens a list form, since a list filter is added to it below.
    	ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
    	if(StringUtils.equals("ctrloutitem", name)) {
    		//获取单据头的项目类型
    		DynamicObject kind = this.getModel().getDataEntity().getDynamicObject("kind");
    		
    		// With no project kind on the header, the budget item list is not filtered.
    		if(kind == null) {
    			return;
    		}
    		// 查该项目类型里 所选择的预算项目明细/对内对外。
    		DynamicObject setting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem", new QFilter[]{
                    new QFilter("projectkind", "=", kind.getPkValue())
            });
    		if(setting != null) {
    			DynamicObjectCollection treeentryentity = setting.getDynamicObjectCollection("outtreeentryentity");
    			List<Object> entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
    			if(entryIds.size() > 0) {
    				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
    			}
    		}
    	}
    }

}
