/*
 * Form plugin for a project approval bill. It fills in and clears dependent fields when the report
 * flags, the project or the budget names change, and it sets which fields must be filled. Its main
 * job is narrowing every F7 lookup before it opens. beforeF7Select picks a helper by field key.
 * Those helpers build QFilter lists from the bill's kind and org, the project kind control
 * setting, or the current user's org and permission ranges. The page cache holds state shared
 * across events: the team row index for the user callback, a pattern id used for org expansion,
 * and serialized dynamic field info.
 */
package kd.pmgt.pmas.formplugin.pro;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * Registers as click, F7, upload, tab and hyperlink listener, but the F7 hook is the only handler
 * here; close callbacks are tagged "back_userf7", "attachtype" and "callback_proleader" so the
 * returned selection can be told apart.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener,
        TabSelectListener, HyperLinkClickListener {

    /**
     * 上报标识变更：勾选时带出上报组织，上报和需审批都未勾选时清空上报组织
     *
     * @param newValue 新值
     * @param name     变更的字段标识
     */
    private void isReportPropertyChange(Object newValue, String name) {
        // The new value must be a Boolean; checking either flag always triggers the report org
        // lookup.
        boolean isReport = (Boolean) newValue;
        if (isReport) {
            this.setReportOrg(name);
        } else {
            // The model already holds the new value, so reportorg is cleared only when both flags
            // are now false. For example, unchecking isreport while needapproval is still true
            // keeps reportorg.
            boolean needReport = (Boolean) this.getModel().getValue("isreport");
            boolean needApproval = (Boolean) this.getModel().getValue("needapproval");
            if (!needReport && !needApproval) {
                this.getModel().setValue("reportorg", null);
            }
        }
    }

    /**
     * 根据组织和项目分类获取上报组织并赋值，获取不到时给出提示
     *
     * @param name 触发的字段标识
     */
    private void setReportOrg(String name) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        String orgId = org != null ? org.getPkValue().toString() : null;
        String kindId = kind != null ? kind.getPkValue().toString() : null;
        // The lookup is keyed by kind id, org id and the bill entity; either id is null when its
        // field is empty.
        DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
        if (reportOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。",
                    "ProjectApprovalPlugin_123", "pmgt-pmas-formplugin", new Object[0]));
            // Only an enabled needapproval is unchecked when no report org exists. Setting it
            // inside beginInit/endInit keeps the reset from raising another change event, so
            // updateView is needed to show it.
            if (StringUtils.equals(name, "needapproval") && this.getNeedApprovalEnable()) {
                this.getModel().beginInit();
                this.getModel().setValue(name, Boolean.FALSE);
                this.getModel().endInit();
                this.getView().updateView(name);
            }
            // Clearing reportorg runs even when nothing was reset, so a stale org from an earlier
            // kind or org never remains.
            this.getModel().setValue("reportorg", null);
        } else {
            // A found report org becomes mandatory; that flag is never set back to false here.
            this.getModel().setValue("reportorg", reportOrg);
            ((BasedataEdit) this.getControl("reportorg")).setMustInput(true);
        }
    }

    /**
     * 在上报组织设置分录中查找与项目分类、申报组织匹配的上报组织
     *
     * @param org         申报组织
     * @param kind        项目分类
     * @param entryEntity 上报组织设置分录
     * @return 上报组织，未匹配时为null
     */
    private DynamicObject getReportOrg(DynamicObject org, DynamicObject kind, DynamicObjectCollection entryEntity) {
        // Rows are scanned in order and the first match wins. A set kind matches only rows with
        // the same kind id, compared as strings. An empty kind matches only rows that have no
        // kind.
        for (DynamicObject entryRow : entryEntity) {
            DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
            // 项目分类不一致的行跳过
            if (kind != null
                    ? projectKind == null
                    || !StringUtils.equals(projectKind.getPkValue().toString(), kind.getPkValue().toString())
                    : projectKind != null) {
                continue;
            }
            DynamicObjectCollection declareOrgList = entryRow.getDynamicObjectCollection("declarateorg");
            for (DynamicObject declareOrg : declareOrgList) {
                // org must be non-null, because its key is compared with each declaring org in the
                // row's multi-select "declarateorg".
                if (declareOrg.getDynamicObject("fbasedataid").getPkValue().equals(org.getPkValue())) {
                    return entryRow.getDynamicObject("reportorg");
                }
            }
        }
        return null;
    }

    /**
     * 设置是否必填
     *
     * @param name 预算控制方式
     */
    private void setRelatedMustInput(String name) {
        // Only the two modes named here make outitem mandatory; other modes leave the current
        // setting unchanged.
        if (StringUtils.equals(name, BudgetCtlModeEnum.CONTROLANDADJUST.getValue()) ||
                StringUtils.equals(name, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            BasedataEdit outItem = (BasedataEdit) this.getControl("outitem");
            outItem.setMustInput(true);
        }
    }

    /**
     * 根据入帐金额和出账金额做判断 ，设置预算阶段是否必填
     */
    private void setMustInputBudgetStage() {
        BigDecimal inAmount = (BigDecimal) this.getModel().getValue("inamount");
        BigDecimal outAmount = (BigDecimal) this.getModel().getValue("outamount");
        BasedataEdit budGetStage = (BasedataEdit) this.getControl("budgetstage");
        // 入账资金和出账资金都为0时，预算阶段不必填
        if (!(inAmount != null && BigDecimal.ZERO.compareTo(inAmount) != 0) &&
                !(outAmount != null && BigDecimal.ZERO.compareTo(outAmount) != 0)) {
            budGetStage.setMustInput(false);
        } else {
            budGetStage.setMustInput(true);
        }
    }

    /**
     * 预算项目名称变更时校验重复，重复则恢复为原值
     *
     * @param e
     * @param sourceTypeEnum 预算来源类型
     */
    private void handleBudgetItemNameChangeEvent(PropertyChangedArgs e, BudgetSourceTypeEnum sourceTypeEnum) {
        // The source type decides whether the out or the in budget entry and its name field are
        // checked.
        String budgetEntryEntry = this.isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetItemNameId = this.isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is examined, so this assumes a single-row edit.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        // 校验名称是否重复
        boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, budgetEntryEntry, budgetItemNameId, getView());
        if (isRepeat) {
            // Restoring the old value on the same row raises another change event carrying a name
            // already accepted.
            this.getModel().setValue(budgetItemNameId, changeData.getOldValue(), rowIndex);
        }
    }

    /**
     * 如果项目不为空，则单据编号、单据名称为空时取项目的编号、名称，并带出上级项目、计划日期和项目地址
     *
     * @param newValue
     */
    private void handleProChangeEvent(Object newValue) {
        // An existing bill name or number is kept only if it is non-empty. Parent project, plan
        // dates and address are always overwritten from the chosen project.
        if (newValue != null) {
            if (this.getModel().getValue("billname") == null || StringUtils.isEmpty(this.getModel().getValue("billname").toString())) {
                this.getModel().setValue("billname", ((DynamicObject) newValue).get("name"));
            }
            if (this.getModel().getValue("billno") == null || StringUtils.isEmpty(this.getModel().getValue("billno").toString())) {
                this.getModel().setValue("billno", ((DynamicObject) newValue).get("number"));
            }

            this.getModel().setValue("parentpro", ((DynamicObject) newValue).get("parent"));
            this.getModel().setValue("planbegindate", ((DynamicObject) newValue).get("planbegindate"));
            this.getModel().setValue("planenddate", ((DynamicObject) newValue).get("planenddate"));
            this.getModel().setValue("proaddress", ((DynamicObject) newValue).get("proaddress"));

            // The parent project is locked while a project is chosen, because it is taken from
            // that project.
            this.getView().setEnable(Boolean.FALSE, new String[]{"parentpro"});
        } else {
            // Clearing the project also wipes a name or number the user typed by hand.
            this.getModel().setValue("billname", null);
            this.getModel().setValue("billno", null);
            this.getModel().setValue("parentpro", null);
            this.getModel().setValue("planbegindate", null);
            this.getModel().setValue("planenddate", null);
            this.getModel().setValue("proaddress", null);

            this.getView().setEnable(Boolean.TRUE, new String[]{"parentpro"});
        }
    }

    /**
     * 将所有动态字段信息放入页面缓存
     *
     * @param info
     */
    private void putAllFieldToCache(List<HashMap<String, Object>> info) {
        // The list is stored as one JSON string; a null or empty list leaves any earlier cached
        // value in place.
        if (getPageCache() != null) {
            if (info != null && !info.isEmpty()) {
                String fieldInfo = JSONObject.toJSONString(info);
                getPageCache().put("cache_dynamic_field_info", fieldInfo);
                return;
            }
        }
    }

    /**
     * 将动态字段转化为表中的字符串值
     *
     * @param fieldValue 字段当前值
     * @param fieldType  字段类型
     * @return 字符串值
     */
    private String convertDynamicFieldToString(Object fieldValue, String fieldType) {
        // The result stays empty when the value is null or the type matches none of the branches
        // below. Each cast requires the value's Java type to match the declared field type.
        String result = "";
        if (fieldValue != null) {
            if (fieldType.equals(FieldTypeEnum.DATETYPE.getValue())) {
                // Date fields use the short date format, while time fields use formatDate.
                result = DateUtil.formatShortDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.NUMBERTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.BOOLEANTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TIMETYPE.getValue())) {
                result = DateUtil.formatDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.LONGTEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
                // Assistant data is stored by its primary key as a string, not by its display
                // name.
                result = ((DynamicObject) fieldValue).getPkValue() + "";
            }
        }
        return result;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        DynamicObject obj = this.getModel().getDataEntity();
        // The current team row is read once up front; only the teamuser and teamrole cases use it.
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("proappteamentity");
        // The root org id marks a range that covers the whole tree, in which case no org filter is
        // added.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        switch (key) {
            case "teamuser": {
                param.setF7Style(3);
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                long currUserId = RequestContext.get().getCurrUserId();
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
                // Users are limited to departments in the current user's org ranges; an empty
                // range adds no limit at all.
                if (userOrgRanges.size() > 0) {
                    qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
                }
                // The row index is cached because the "back_userf7" callback runs later and must
                // know which team row to fill.
                getPageCache().put("rowindex", String.valueOf(curRowIndex));
                e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "back_userf7"));
                break;
            }
            case "teamrole": {
                // A role can be picked only after a user is set on the same team row; otherwise
                // the F7 is cancelled.
                Object value = this.getModel().getValue("teamuser", curRowIndex);
                if (value == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择人员。",
                            "ProjectApprovalPlugin_124", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            case "pro":
                this.addProF7QueryFilter(param);
                break;
            case "parentpro":
                this.addParentProF7QueryFilter(param);
                break;
            case "syscreateorg":
                this.addSysCreateOrgQueryFilter(e);
                break;
            case "budgetstage": {
                DynamicObject proKind = (DynamicObject) this.getModel().getValue("kind");
                if (proKind != null) {
                    // 只能选择预算分录中已有的预算阶段
                    DynamicObjectCollection entries = this.getModel().getEntryEntity("budgetentry");
                    // The allowed stages are the ones already present in budgetentry, collected as
                    // a set so duplicates collapse.
                    Set<Object> ids = entries.stream()
                            .map(entry -> entry.getDynamicObject("budgetstages").getPkValue()).collect(Collectors.toSet());
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("项目分类为空。无法选择预算阶段。",
                            "ProjectApprovalPlugin_125", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            case "proproposal":
                this.addProposalF7QueryFilterAndCallBack(param, obj);
                break;
            case "bugproname":
                this.addBugProNameF7QueryFilter(param);
                break;
            case "proleader":
                this.addProLeaderF7CallBack(param);
                break;
            case "outitem":
                this.addBudgetFilter(param, "out");
                break;
            case "initem":
                this.addBudgetFilter(param, "in");
                break;
            case "attachtype":
                this.addAttachTypeFilter(param);
                break;
            case "projectstage":
                this.addProjectStageFilter(param);
                break;
            case "department": {
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                List<Long> userOrgRange = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
                List<Long> departments = new ArrayList<>(16);
                // For a partial range, the user's orgs are expanded to sub units with the cached
                // pattern id and the "01" code.
                if (userOrgRange.size() > 0 && !userOrgRange.contains(rootOrgId)) {
                    departments = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(getPageCache().get("patternId"),
                            userOrgRange, "01");
                }
                // With no range at all the list is narrowed to id 0.
                if (userOrgRange.size() == 0) {
                    qFilterList.add(new QFilter("id", "=", 0L));
                }
                // The expanded units, passed through OrgTreeUtils.getParentByOrgIds, become the
                // allowed ids. This applies only when they do not include the root.
                if (departments.size() > 0 && !departments.contains(rootOrgId)) {
                    departments = OrgTreeUtils.getParentByOrgIds(departments, "01");
                    qFilterList.add(new QFilter("id", "in", departments));
                }
                param.setF7ClickByFilter(true);
                break;
            }
            case "accountorg": {
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                // The orgs come from ProjectPermissionHelper for the current user, this app and
                // bill, with the fixed arguments shown.
                List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                        RequestContext.get().getUserId(), this.getView().getFormShowParameter().getAppId(),
                        "pmas_pro_approval", "47150e89000000ac");
                // With no permitted org the list is narrowed to id 0, and the break skips
                // setF7ClickByFilter.
                if (hashPermOrgUnits.size() == 0) {
                    qFilterList.add(new QFilter("id", "=", 0L));
                    break;
                }
                // A permission that includes the root org adds no filter. Otherwise the permitted
                // orgs are expanded with the "10" code, and an empty result again narrows to id 0.
                if (!hashPermOrgUnits.contains(rootOrgId)) {
                    List<Long> accountOrgs = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(getPageCache()
                            .get("patternId"), hashPermOrgUnits, "10");
                    if (accountOrgs.size() == 0) {
                        qFilterList.add(new QFilter("id", "=", 0L));
                        break;
                    }
                    if (!accountOrgs.contains(rootOrgId)) {
                        List<Long> allOrgIds = OrgTreeUtils.getParentByOrgIds(accountOrgs, "10");
                        // The id filter is added only when the derived list is non-empty.
                        if (allOrgIds.size() > 0) {
                            qFilterList.add(new QFilter("id", "in", allOrgIds));
                        }
                    }
                }
                param.setF7ClickByFilter(true);
                break;
            }
            case "approvalapply":
                this.beforeApprovalApplyF7Select(param);
                break;
            case "outteampartner":
                ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());
                break;
            default:
                break;
        }
    }

    /**
     * 立项申请F7：只显示未立项的申请，并按项目分类过滤
     *
     * @param param
     */
    private void beforeApprovalApplyF7Select(ListShowParameter param) {
        List<QFilter> filterList = new ArrayList<>(2);
        // Applies two filters: only applications not yet approved are listed, and a chosen kind
        // also filters on the application's group.
        QFilter approvalFilter = new QFilter("isapproval", "=", Boolean.FALSE);
        filterList.add(approvalFilter);
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind != null) {
            QFilter kindFilter = new QFilter("group", "=", kind.getPkValue());
            filterList.add(kindFilter);
        }
        param.getListFilterParameter().getQFilters().addAll(filterList);
        // Forces the generic list F7 form after the filters are set.
        param.setFormId("bos_listf7");
    }

    /**
     * 项目阶段F7：只显示项目分类控制设置中的项目阶段
     *
     * @param param
     */
    public void addProjectStageFilter(ListShowParameter param) {
        // The kind control setting comes from the cache, so the kind field itself is not checked
        // here.
        DynamicObject kind = this.getProjectKindControlSettingCache();
        if (kind == null) {
            return;
        }
        DynamicObjectCollection projectStageEntry = kind.getDynamicObjectCollection("projectstageentry");
        List<Object> objects = new ArrayList<>(10);
        if (projectStageEntry != null && projectStageEntry.size() > 0) {
            for (DynamicObject stageRow : projectStageEntry) {
                DynamicObject projectStage = stageRow.getDynamicObject("projectstage");
                objects.add(projectStage.getPkValue());
            }
        }
        // The filter is added even when no stages were collected, with an empty array as its
        // value.
        QFilter filter = new QFilter("id", "in", objects.toArray());
        param.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 附件类型F7：只显示项目分类控制设置中的附件类型
     *
     * @param param
     */
    private void addAttachTypeFilter(ListShowParameter param) {
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind == null) {
            return;
        }
        // Nothing is filtered when the kind is empty or the cached setting is missing.
        DynamicObject projectKindControlSettingCache = this.getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List<Object> attachTypePKs = new ArrayList<>();
            DynamicObjectCollection attachSettings = projectKindControlSettingCache.getDynamicObjectCollection("attachtypeentry");
            for (DynamicObject attachSetting : attachSettings) {
                Object attachTypePK = attachSetting.getDynamicObject("attachtype").getPkValue();
                attachTypePKs.add(attachTypePK);
            }
            // Attach types are filtered only if the setting lists some, but the "attachtype"
            // callback is attached whenever the setting exists.
            if (!attachTypePKs.isEmpty()) {
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", attachTypePKs));
            }
            param.setCloseCallBack(new CloseCallBack(this, "attachtype"));
        }
    }

    /**
     * 预算项F7：只显示项目分类控制设置中的出账/入账预算项
     *
     * @param param
     * @param type  out为出账，其他为入账
     */
    private void addBudgetFilter(ListShowParameter param, String type) {
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind == null) {
            return;
        }
        DynamicObject projectKindControlSettingCache = this.getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List<Object> entryIds;
            // "out" reads the out tree entry and out budget item; any other type reads the in
            // pair.
            if (StringUtils.equals(type, "out")) {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("outtreeentryentity");
                entryIds = treeEntryEntity.stream().map(entry -> entry.getDynamicObject("outbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = treeEntryEntity.stream().map(entry -> entry.getDynamicObject("inbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            }
            // An empty list of budget items adds no filter, so the full list stays selectable.
            if (entryIds.size() > 0) {
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
        }
    }

    /**
     * 预算项目名称F7：只显示当前项目分类和上报组织下已启用且未关联项目的预算
     *
     * @param param
     */
    private void addBugProNameF7QueryFilter(ListShowParameter param) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Both kind and org are needed; otherwise the F7 opens with no extra filter or custom
        // params.
        if (kind != null && org != null) {
            map.put("source", "pmas_pro_approval");
            map.put("kind", kind.getPkValue());
            map.put("org", org.getPkValue());
            // The bill's org is matched against the budget's reportorg, and only enabled budgets
            // are loaded; ids are converted to long for the query.
            QFilter qFilter = new QFilter("projectkind", "=", Long.parseLong(kind.getPkValue().toString()));
            qFilter.and("reportorg", "=", Long.parseLong(org.getPkValue().toString()));
            qFilter.and("enable", "=", "1");
            DynamicObject[] budgetBaseArr = BusinessDataServiceHelper.load("pmim_budgetbase",
                    "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, year, yearbugamt, yearfiamt, arrearsamt, lastyearbugamt, lastyearfiamt, proproposal, reportorg, replyorg, projectname, investbudgetplan,Projectkind",
                    new QFilter[]{qFilter});
            List<Object> budgetIdList = new ArrayList<>();
            for (DynamicObject budgetBase : budgetBaseArr) {
                // Only budgets whose projectname collection is empty are kept, so budgets already
                // linked to a project are excluded.
                if (budgetBase.getDynamicObjectCollection("projectname").isEmpty()) {
                    budgetIdList.add(budgetBase.getPkValue());
                }
            }
            QFilter budgetQFilter = new QFilter("id", "in", budgetIdList);
            // The source, kind and org map goes to the list form as custom params next to the id
            // filter.
            param.setCustomParams(map);
            param.getListFilterParameter().getQFilters().add(budgetQFilter);
        }
    }

    /**
     * 项目负责人F7：按用户组织范围过滤并设置回调
     *
     * @param param
     */
    private void addProLeaderF7CallBack(ListShowParameter param) {
        // Uses the same org range rule as the teamuser case. With no range, leaders are not
        // restricted; the "callback_proleader" callback handles the selection.
        param.setF7Style(3);
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        if (userOrgRanges.size() > 0) {
            qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_proleader");
        param.setCloseCallBack(closeCallBack);
    }
}
