/*
 * Drives the edit form of a project approval application. On new bills it defaults the application
 * date, company and applying org, and it narrows the pickers for the proposal, the two departments
 * and the project leader. Picking a proposal copies its header fields and funding rows. When a
 * proposal was already chosen, the change waits on a confirm box, and the old id is held in the
 * page cache so a cancel can restore it. The header total and annual amounts are sums of the
 * funding-source rows: they are locked after rows are added or copied in and unlocked once the
 * last row is deleted. Most property changes also pass through the plan-date check, which rejects
 * an end before the start and writes the investment period as years and months.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;

/**
 * 项目立项申请单编辑插件
 */
public class ProApprovalApplyEditPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener {


    /**
     * Action id that ties the project-leader picker opened in beforeF7Select to its handling in
     * closedCallBack; both places must use the same value.
     */
    private static final String CALLBACK_PROLEADER = "callback_proleader";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only when a new bill is created, so the application date defaults to the moment of
        // creation while loaded bills keep their stored date.
        this.getModel().setValue("projectapplydate", new Date());
    }

    /**
     * 查看项目建议书
     *
     * @param pkId 项目id
     * @return 表单参数
     */
    private FormShowParameter buildShowProposal(Object pkId) {
        // When the proposal exists the parameter points at it; the page is opened in a new main
        // tab in view status, so it cannot be edited from here.
        boolean existSelf = QueryServiceHelper.exists("pmim_projectproposal", pkId);
        BillShowParameter showParameter = new BillShowParameter();
        if (existSelf) {
            showParameter.setPkId(pkId);
            showParameter.setFormId("pmim_projectproposal");
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * 根据参数设置初始项目类别
     */
    protected void setProjectKind() {
        BillShowParameter parameter = (BillShowParameter) getView().getFormShowParameter();
        // The category id arrives as a string custom parameter named group; an empty or absent
        // value leaves the field untouched, and a non-numeric one makes parseLong throw.
        String projectKindId = (String) parameter.getCustomParam("group");
        if (StringUtils.isNotEmpty(projectKindId)) {
            this.getModel().setValue("group", Long.parseLong(projectKindId));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleUI();
        // Bills loaded from the database keep their stored company and org; only unsaved bills get
        // the defaults below, while handleUI runs for both.
        if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            return;
        }
        // The login org itself is used as the company when no company-level org is found for it.
        long orgId = RequestContext.get().getOrgId();
        // 取当前登录用户公司级组织
        DynamicObject org = getSuperCompanyOrg(orgId);
        if (org != null) {
            this.getModel().setValue("company", org.getPkValue());
        } else {
            this.getModel().setValue("company", orgId);
        }
        // 申请单位默认是当前组织
        setOrg();
    }

    /**
     * Hook for subclasses to adjust controls on every bind; it does nothing here.
     */
    protected void handleUI() {
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 项目建议书
        BasedataEdit proposal = this.getControl("proproposal");
        // Each picker registered below is routed to beforeF7Select on this plugin, which tells
        // them apart by field name.
        proposal.addBeforeF7SelectListener(this);
        // 承担部门
        BasedataEdit projectorg = this.getControl("projectorg");
        projectorg.addBeforeF7SelectListener(this);
        // 实施部门
        BasedataEdit implementorg = this.getControl("implementorg");
        implementorg.addBeforeF7SelectListener(this);
        // 项目承办人
        BasedataEdit proleader = this.getControl("proleader");
        proleader.addBeforeF7SelectListener(this);
        // Viewing the proposal's detail is cancelled and replaced with the page built by
        // buildShowProposal.
        proposal.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            ((BeforeF7ViewDetailEvent) beforeF7ViewDetailEvent).setCancel(true);
            this.getView().showForm(buildShowProposal(((BeforeF7ViewDetailEvent) beforeF7ViewDetailEvent).getPkId()));
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The category is set before binding so that it is already in the model when afterBindData
        // runs and when the proposal picker reads it.
        super.beforeBindData(e);
        // 根据参数设置初始项目类别
        this.setProjectKind();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Read after the operation has run, so for deleteentry it is the number of rows left once
        // the deleted ones are gone.
        int entrySize = this.getModel().getEntryRowCount("sourceentry");
        switch (key) {
            // 新增资金来源分录行
            case "newentry":
                // Once rows exist the header amounts are sums of the rows, so manual entry is
                // locked.
                this.getView().setEnable(false, "totalamount", "annualamount");
                break;
            // 删除资金来源分录行
            case "deleteentry":
                // The header amounts become editable again only when the last row is removed; the
                // totals are still recomputed, falling to zero when no rows remain.
                if (entrySize == 0) {
                    this.getView().setEnable(true, "totalamount", "annualamount");
                }
                // 重算资金总金额和计划新增金额
                totalAmountChanged();
                AnnualAmountChanged();
                break;
            default:
                break;
        }

    }


    /**
     * 设置申请单位默认值
     */
    protected void setOrg() {
        long orgId = RequestContext.get().getOrgId();
        // The current org is kept when it appears in bos_org_structure with view 1; otherwise the
        // current user's main org is used.
        QFilter qFilter = new QFilter("view", "=", 1L);
        QFilter qFilter2 = new QFilter("org", "=", orgId);
        boolean bosOrgStructures = QueryServiceHelper.exists("bos_org_structure", new QFilter[]{qFilter, qFilter2});
        if (!bosOrgStructures) {
            orgId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
        }
        this.getModel().setValue("org", orgId);
    }

    /**
     * 根据组织，获取公司级组织信息
     *
     * @param orgId 组织id
     * @return 公司级组织，未找到时为null
     */
    protected DynamicObject getSuperCompanyOrg(long orgId) {
        // An empty map, or one without an id, yields null, and afterBindData then uses the login
        // org.
        Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        if (!mapOrg.isEmpty()) {
            Object id = mapOrg.get("id");
            if (id != null) {
                return BusinessDataServiceHelper.loadSingle(id, "bos_org", "id,name,number");
            }
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // 当前触发事件的控件名称
        String name = (e.getProperty().getName());
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // Filters added to this list are applied to the picker's list before it opens.
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        switch (name) {
            // 项目建议书-只显示当前项目类别下、年度投资计划中已通过的
            case "proproposal":
                this.addProposalF7QueryFilterAndCallBack(param, this.getModel().getDataEntity());
                break;
            // 承办部门 实施部门-只显示当前用户所在部门
            case "projectorg":
            case "implementorg":
                // Both department pickers are limited to the current user's departments; a user
                // with none can only pick the record whose id is the current org id.
                List<Long> departments = UserServiceHelper.getUserDepartment(RequestContext.get().getCurrUserId(), false);
                QFilter qFilter;
                if (departments.isEmpty()) {
                    qFilter = new QFilter("id", "=", RequestContext.get().getOrgId());
                } else {
                    qFilter = new QFilter("id", "in", departments);
                }
                qFilterList.add(qFilter);
                break;
            case "proleader":
                param.setF7Style(3);
                qFilterList = param.getListFilterParameter().getQFilters();
                //根据用户组织范围管控下拉数据范围
                long currUserId = RequestContext.get().getCurrUserId();
                // The leader list is narrowed to users whose entry department falls in the current
                // user's org range; an empty range adds no filter.
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
                if (userOrgRanges.size() > 0) {
                    qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
                }
                //使用标准项目经理开窗，要传入回调
                CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_PROLEADER);
                // The picker's selection comes back through closedCallBack under
                // CALLBACK_PROLEADER instead of being written straight into the field.
                param.setCloseCallBack(closeCallBack);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The field name picks the branch below, and only the first entry of the change set is
        // read; afterwards most fields fall through to handleDateEvents, which acts only on the
        // two plan-date fields.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        changeData.getRowIndex();
        switch (name){
            //----项目确认人联系方式带出联动----
            case "proleader":
                // Clearing the leader leaves the previous contact number in place.
                if(newValue != null){
                    DynamicObject leader = (DynamicObject) newValue;
                    this.getModel().setValue("leaderconttype",leader.getString("phone"));
                }
                break;
            // 项目建议书-带出字段和分录
            case "proproposal":
                // A first pick applies at once; replacing an existing proposal asks for
                // confirmation and caches the old primary key, and the early return skips the date
                // handling.
                if (oldValue != null) {
                    this.getView().showConfirm(ResManager.loadKDString("切换项目建议书将会切换部分字段信息和分录信息。", "ProApprovalApplyEditPlugin_9", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("proproposal"));
                    this.getPageCache().put("proproposal", ((DynamicObject) oldValue).getPkValue().toString());
                    return;
                } else {
                    projectProposalChanged(newValue);
                }
                break;
            case "entrytotalamount": // 项目资金来源单行总金额改变时间
                //资金总金额重算
                totalAmountChanged();
                break;
            case "entryannualamt":
                AnnualAmountChanged();
                break;
            // 项目币种改变事件
            case "projectcurrency":
                // Each funding row's currency follows the project currency, and is cleared when
                // the project currency is cleared.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sourceentry");
                DynamicObject currency = (DynamicObject) newValue;
                // 将项目资金分录币种赋值为与项目币种一致
                for (DynamicObject entry : entryEntity) {
                    entry.set("entrycurrency", currency != null ? currency.getPkValue() : null);
                }
                // 刷新项目资金来源分录
                this.getModel().updateEntryCache(entryEntity);
                break;
            default:
                break;
        }
        //投资时间归集
        handleDateEvents(name);
    }


    /**
     * 分摊比例计算
     */
    protected void totalAmountChanged() {
        // Example: rows of 300 and 700 give a total of 1000 and scales 0.3000000000 and
        // 0.7000000000, kept to 10 decimals with half-up rounding. A total that is not above zero
        // sets every scale to zero instead of dividing.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sourceentry");
        // 重算资金总金额
        BigDecimal sum = entryEntity.stream().map(obj -> obj.getBigDecimal("entrytotalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        this.getModel().setValue("totalamount", sum);
        for (DynamicObject entry : entryEntity) {
            BigDecimal totalAmount = entry.getBigDecimal("entrytotalamount");
            if (sum.compareTo(BigDecimal.ZERO) > 0) {
                entry.set("entryscale", totalAmount.divide(sum, 10, RoundingMode.HALF_UP));
            } else {
                entry.set("entryscale", BigDecimal.ZERO);
            }
        }
        // Scales are written straight onto the row objects, so the entry cache and the grid must
        // be refreshed before they show.
        this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView("sourceentry");
    }

    /**
     * 计划新增总金额计算
     */
    protected void AnnualAmountChanged() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sourceentry");
        // 重算计划新增总金额
        BigDecimal amount = entryEntity.stream().map(obj -> obj.getBigDecimal("entryannualamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // An empty entry gives zero rather than null.
        this.getModel().setValue("annualamount", amount);
    }


    /**
     * 确认框回调函数
     *
     * @param event 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        switch (key) {
            case "proproposal":
                // Yes applies the proposal now in the model, which the user already picked; any
                // other result puts the cached old one back.
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    Object proposal = this.getModel().getValue("proproposal");
                    projectProposalChanged(proposal);
                } else {
                    doOldValueReback(key);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 父页面回调函数
     *
     * @param e 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // get return data
        switch (actionId) {
            case CALLBACK_PROLEADER:
                proLeaderCloseCallBack(e);
                break;
            default:
                break;
        }
    }

    private void proLeaderCloseCallBack(ClosedCallBackEvent e) {
        // A null return means the picker closed without a choice; otherwise only the first
        // selected row is used.
        ListSelectedRowCollection userObjCollection = (ListSelectedRowCollection) e.getReturnData();
        if (userObjCollection != null) {
            Object userPkValue = userObjCollection.get(0).getPrimaryKeyValue();
            DynamicObject model = this.getModel().getDataEntity();
            // Writes to the data entity directly rather than through the model's setValue, so the
            // phone is copied here as well and the whole view is redrawn to show both.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userPkValue, "bos_user", "id,phone");
            model.set("proleader",user);
            model.set("leaderconttype",user.getString("phone"));
            this.getView().updateView();
        }
    }


    /**
     * 项目建议书改变时带出字段和分录
     *
     * @param newValue 新值
     */
    protected void projectProposalChanged(Object newValue) {
        DynamicObject proposal = (DynamicObject) newValue;
        if (proposal != null) {
            // Reloads the full proposal by primary key so its sourceentry rows and amount fields
            // are all available, not only what the picked reference carries.
            proposal = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), "pmim_projectproposal");
            this.getModel().setValue("billname", proposal.getString("billname")); // 项目名称
            this.getModel().setValue("investdirection", proposal.getString("investdirection")); // 投资方向
            this.getModel().setValue("investkind", proposal.getString("investkind")); // 资金渠道
            this.getModel().setValue("industrykind", proposal.getDynamicObject("projectstatus")); // 分类标准
            this.getModel().setValue("industry", proposal.getDynamicObject("industry")); // 项目类型
            this.getModel().setValue("projectcurrency", proposal.getDynamicObject("currency")); // 项目币种
            this.getModel().setValue("isplanpro", proposal.get("proinplan")); // 是否计划项目
            // These header totals are overwritten by the row sums in handleProposalEntry when the
            // proposal has funding rows.
            this.getModel().setValue("totalamount", proposal.getBigDecimal("proinvestbudappamt")); // 资金总额
            this.getModel().setValue("annualamount", proposal.getBigDecimal("yearbugapprovalamt")); // 年度资题总额
            this.getModel().setValue("proinvestbudappamt", proposal.getBigDecimal("proinvestbudappamt")); // 项目投资概算批复金额
            this.getModel().setValue("yearbugapprovalamt", proposal.getBigDecimal("yearbugapprovalamt")); // 本年度计划批复资金
            // 资金来源分录带出处理
            handleProposalEntry(proposal);
        } else {
            this.getModel().setValue("billname", null); // 项目名称
            this.getModel().setValue("investdirection", null); // 投资方向
            this.getModel().setValue("investkind", null); // 资金渠道
            this.getModel().setValue("industry", null); // 项目类型
            this.getModel().setValue("industrykind", null); // 分类标准
            // Clearing the proposal resets the currency to the one numbered CNY, empties the
            // funding rows and unlocks the header amounts.
            DynamicObject currency = this.getCNYCurrency();
            this.getModel().setValue("projectcurrency", currency.getPkValue()); // 项目币种
            this.getModel().setValue("isplanpro", false); // 是否计划项目
            this.getModel().setValue("totalamount", null);
            this.getModel().setValue("annualamount", null);
            this.getModel().setValue("proinvestbudappamt", null);
            this.getModel().setValue("yearbugapprovalamt", null);
            this.getModel().deleteEntryData("sourceentry");
            this.getView().setEnable(true, "totalamount", "annualamount");
        }

    }

    protected DynamicObject getCNYCurrency() {
        QFilter numberFilter = new QFilter("number", "=", "CNY");
        return BusinessDataServiceHelper.loadSingle("bd_currency", "", new QFilter[]{numberFilter});
    }

    /**
     * 取消项目切换，回退项目
     *
     * @param key 字段标识
     */
    protected void doOldValueReback(String key) {
        // Reads the key cached by propertyChanged before the confirm box; parseLong throws if
        // nothing was cached.
        String oldValue = this.getPageCache().get(key);
        Long id = Long.parseLong(oldValue);
        // Setting the value between beginInit and endInit restores the old proposal without
        // handling it as a new user change, so no confirm box is raised again.
        this.getModel().beginInit();
        this.getModel().setValue(key, id);
        this.getView().updateView(key);
        this.getModel().endInit();
    }

    /**
     * 项目切换处理项目建议书分录数据
     * 1.赋值字段，2赋值分录
     *
     * @param proposal 项目建议书对象
     */
    protected void handleProposalEntry(DynamicObject proposal) {
        // Existing rows are removed and the header amounts unlocked first, so a proposal with no
        // rows leaves an empty, editable entry.
        DynamicObjectCollection proposalSourceEntry = proposal.getDynamicObjectCollection("sourceentry");
        // 删除分录数据 如果之前有的话
        this.getModel().deleteEntryData("sourceentry");
        // 项目建议书切换前释放资金信息改价操作
        this.getView().setEnable(true, "totalamount", "annualamount");
        DynamicObjectCollection sourceEntry = this.getModel().getEntryEntity("sourceentry");

        if (proposalSourceEntry.size() > 0) {
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal annualAmount = BigDecimal.ZERO;
            // 刷新项目立项申请单和项目建议书的资金来源分录
            for (DynamicObject entry : proposalSourceEntry) {
                // Each new row takes the entry's own type so that it matches the form's
                // sourceentry columns.
                DynamicObject source = new DynamicObject(sourceEntry.getDynamicObjectType());
                source.set("entryfundresource", entry.getDynamicObject("sourceentry_fundresource"));
                source.set("entrycaptialform", entry.getString("sourceentry_formofinvest"));
                // 带最终批复投资
                BigDecimal sourceAmount = entry.getBigDecimal("sourceentry_amount");
                source.set("entrytotalamount", sourceAmount);
                totalAmount = totalAmount.add(sourceAmount);
                // 带出本年度计划批复资金
                BigDecimal sourceAnnualAmount = entry.getBigDecimal("currententryamt");
                source.set("entryannualamt", sourceAnnualAmount);
                annualAmount = annualAmount.add(sourceAnnualAmount);
                // The proposal stores the scale as a percentage; dividing by 100 keeps the
                // dividend's scale, so 33.3333 becomes 0.3333 with half-up rounding.
                source.set("entryscale", entry.getBigDecimal("sourceentry_scale").divide(BigDecimal.valueOf(100),RoundingMode.HALF_UP));
                source.set("entryremark", entry.getString("sourceentry_remark"));
                sourceEntry.add(source);
            }
            // The header amounts become the sums just built and are locked, the same state
            // newentry leaves.
            updateSpecialAmount(totalAmount, annualAmount, false);
            // 刷新项目资金来源分录
            this.getModel().updateEntryCache(sourceEntry);
            this.getView().updateView("sourceentry");
        }
    }

    /**
     * 修改资金相关字段，并禁用这些字段
     *
     * @param totalAmount  项目总额
     * @param annualAmount 计划新增投资
     * @param isEnable     未使用，字段总是被禁用
     */
    protected void updateSpecialAmount(BigDecimal totalAmount, BigDecimal annualAmount, boolean isEnable) {
        this.getModel().setValue("totalamount", totalAmount);
        this.getModel().setValue("annualamount", annualAmount);
        this.getView().setEnable(false, "totalamount", "annualamount");
    }

    /**
     * 项目计划投资期限
     *
     * @param name 改变的字段标识
     */
    protected void handleDateEvents(String name) {
        Date planBeginDate = (Date) this.getModel().getValue("planbegindate");
        Date planEndDate = (Date) this.getModel().getValue("planenddate");
        switch (name) {
            case "planbegindate":
                // An end before the start clears the field just edited and shows a tip; the same
                // check runs for either date, and it compares full timestamps.
                if (null != planEndDate && null != planBeginDate && planBeginDate.compareTo(planEndDate) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("计划完成日期不得早于计划开始日期。", "ProApprovalApplyEditPlugin_4", "pmgt-pmas-formplugin", new Object[0]));
                    this.getModel().setValue("planbegindate", null);
                } else {
                    if (null != planBeginDate) {
                        // With only one date set, the period is left as it was.
                        if (planEndDate == null) {
                            return;
                        }
                        setPeriod(planBeginDate, planEndDate);
                    } else {
                        // Clearing the start date clears the period.
                        this.getModel().setValue("investperiod", null);
                    }
                }
                break;
            case "planenddate":
                if (null != planEndDate && null != planBeginDate && planBeginDate.compareTo(planEndDate) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("计划完成日期不得早于计划开始日期。", "ProApprovalApplyEditPlugin_4", "pmgt-pmas-formplugin", new Object[0]));
                    this.getModel().setValue("planenddate", null);
                } else {
                    if (null != planEndDate) {
                        if (planBeginDate == null) {
                            return;
                        }
                        setPeriod(planBeginDate, planEndDate);
                    } else {
                        this.getModel().setValue("investperiod", null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置时间字段
     *
     * @param planBeginDate 开始时间
     * @param planEndDate   结束时间
     */
    protected void setPeriod(Date planBeginDate, Date planEndDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planBeginDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.clear();
        calendar.setTime(planEndDate);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH) + 1;
        int endDay = calendar.get(Calendar.DAY_OF_MONTH);

        // An end day on or after the start day counts the end month as a full month.
        if (endDay >= startDay) {
            endMonth += 1;
        }
        // 按总月数折算年、月，避免跨年时月份为负
        int totalMonths = (endYear - startYear) * 12 + endMonth - startMonth;
        // Example: a start on day 15 of month 3 of year Y and an end on day 20 of month 5 of year
        // Y+1 make endMonth 6, so the total is 12 + 6 - 3 = 15 months, shown as 1 year 3 months.
        // Ending on day 10 instead leaves endMonth at 5 and gives 1 year 2 months.
        this.getModel().setValue("investperiod",
                String.format(ResManager.loadKDString("%1$s年%2$s月", "ProApprovalApplyEditPlugin_8", "pmgt-pmas-formplugin", new Object[0]),
                        totalMonths / 12, totalMonths % 12));
    }

    /**
     * 将Date向LocalDate转换
     *
     * @param date 目标Date值
     * @return LocalDate对象
     */
    protected LocalDate toLocalDate(Date date) {
        Instant instant = date.toInstant();
        // Uses the server's default time zone, so the calendar day can differ from the one seen in
        // another zone.
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
        return localDateTime.toLocalDate();
    }

    protected void addProposalF7QueryFilterAndCallBack(ListShowParameter param, DynamicObject obj) {
        // Without a project category, no filter and no custom parameter is added.
        DynamicObject kind = obj.getDynamicObject("group");
        if (kind != null) {
            QFilter kindQFilter = new QFilter("projectkind.id", "=", kind.getPkValue());
            List<String> bisStatus = new ArrayList<>();
            bisStatus.add("cancel");
            bisStatus.add("approval");
            QFilter cancelQFilter = new QFilter("bizstatus", "not in", bisStatus);
            cancelQFilter.and("status", "=", StatusEnum.Checked);
            DynamicObject org = obj.getDynamicObject("org");
            Object orgPK = null;
            if (org != null) {
                orgPK = org.getPkValue();
                // The proposal must belong to the bill's applying org, which is also passed to the
                // list as a custom parameter.
                QFilter orgQFilter = new QFilter("org", "=", orgPK);
                param.setCustomParam("org", orgPK);
                kindQFilter.and(orgQFilter);
            }

            //  在年度投资计划中且通过的项目建议书能查找到
            QFilter isReserveQFilter = new QFilter("reportbudget", "=", Boolean.TRUE);
            // Only proposals marked reportbudget qualify.
            kindQFilter.and(isReserveQFilter);

            // This filter picks plans with at least one matching row, but load returns every row
            // of those plans, so the rows are filtered again below.
            QFilter qFilter = new QFilter("inventry.inventry_approvalcon", "=", "pass");
            qFilter.and("inventry.projecttype", "=", "pmim_proposalbill_f7");
            // 获取所有已经通过的教年度计划明细
            DynamicObject[] declares = BusinessDataServiceHelper.load("pmim_aunualinvestplan", String.join(",", "inventry",
                    "inventry_approvalcon", "projectno", "projecttype"), new QFilter[]{qFilter});

            Set<Long> proposals = new HashSet<>(16);
            if (declares.length > 0) {
                for (DynamicObject passDeclare : declares) {
                    // 筛选明细中已通过的项目建议书
                    DynamicObjectCollection invEntry = passDeclare.getDynamicObjectCollection("inventry");
                    // Each matching row contributes the primary key of the proposal it names,
                    // converted to a long through its string form.
                    Set<Long> passIds = invEntry.stream()
                            .filter(o -> StringUtils.equals(o.getString("projecttype"), "pmim_proposalbill_f7"))
                            .filter(o -> StringUtils.equals(o.getString("inventry_approvalcon"), "pass"))
                            .map(o -> Long.parseLong(o.getDynamicObject("projectno").getPkValue().toString()))
                            .collect(Collectors.toSet());
                    if (passIds.size() > 0) {
                        proposals.addAll(passIds);
                    }
                }
                // When no plan row has passed, the id restriction is not added, and the list is
                // limited only by category, org and reportbudget.
                if (proposals.size() > 0) {
                    kindQFilter.and(new QFilter("id", "in", proposals));
                }
            }


            param.getListFilterParameter().getQFilters().add(kindQFilter);
            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("group", kind.getPkValue());
            customParam.put("showproject", Boolean.FALSE);
            // Sets the list's custom parameters to the category and showproject false.
            param.setCustomParams(customParam);
        }
    }

}
