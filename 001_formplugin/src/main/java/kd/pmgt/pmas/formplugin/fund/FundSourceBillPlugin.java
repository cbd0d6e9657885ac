/*
 * Form logic for a project fund-source bill: entry rows list funding sources, and the code derives
 * the header total, each row's percentage share and the differences against the previous version.
 * Opening the form with an "adjustId" custom parameter builds a new version from an existing
 * pmas_projfundsource bill, copying its attachments, header values and entry rows and raising the
 * version by one. Edits to amount or investcurrency flow through setTotalAmoutAndTotaldiffAmout
 * and setEntryScale, which also run after rows are deleted. In bills above version 1.0, rows that
 * came from the previous version, found through getLastVersionFundSource, cannot be deleted. The
 * project picker offers only projects the current org may use that have no fund-source bill for
 * the chosen year.
 */
package kd.pmgt.pmas.formplugin.fund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

public class FundSourceBillPlugin  extends AbstractPmasBillPlugin implements BeforeF7SelectListener {
    /**
     * Operation key handled in both beforeDoOperation (blocks deletion of earlier-version rows)
     * and afterDoOperation (recomputes totals and scales).
     */
    private static final String DELETEENTRY = "deleteentry"; //删除分录操作
    /**
     * Ceiling for the grid sum of amount; a sum equal to or above it resets the edited row's
     * amount to 0 in propertyChanged.
     */
    private static final String MAXIMUM = "10000000000000.00"; //最大金额
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the project field's F7 listener, so beforeF7Select runs each
        // time the project picker opens.
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A long id is generated now, so the unsaved bill already has a primary key; the
        // attachment copy below uses it as the destination bill id.
        this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));

        Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
        if (adjustId != null) {
            // 复制adjustId表单附件Panel -》FundSourceBillPlugin的附件Panel
            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_projfundsource");
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The header is filled here at bind time, so adjustId is read again.
        Object adjustId = getView().getFormShowParameter().getCustomParam("adjustId");

        DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
        if (projectObj != null) {
            this.getModel().setValue("projkind", projectObj.get("group"));
        }

        Object orgId;
        // Adjust branch: values come from the source bill; type and totaloldamount are set before
        // totalamount, which the totalamount branch of propertyChanged reads to derive
        // totaldiffamount.
        if (adjustId != null) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_projfundsource");
            DynamicObject project = obj.getDynamicObject("project");
            this.getModel().setValue("project", project);
            this.getModel().setValue("projkind", project.getDynamicObject("group"));
            this.getModel().setValue("type", BillTypeEnum.ADJUST.getValue());

            BigDecimal totalAmount = obj.getBigDecimal("totalamount");
            this.getModel().setValue("totaloldamount", totalAmount);
            this.getModel().setValue("totalamount", totalAmount);
            this.getModel().setValue("yearbudgetapproveamt", obj.getBigDecimal("yearbudgetapproveamt"));
            this.getModel().setValue("budgetperiod", obj.get("budgetperiod"));
            this.getModel().setValue("budgetproname", obj.get("budgetproname"));
            this.getModel().setValue("budgetpronumber", obj.get("budgetpronumber"));
            this.getModel().setValue("org", obj.getDynamicObject("org"));
            this.getModel().setValue("year", obj.get("year"));

            //单据版本+1
            BigDecimal newVersion = obj.getBigDecimal("version").add(BigDecimal.ONE).setScale(1);
            this.getModel().setValue("version", newVersion);
            //当变更时，单据名称为xxx-资金来源x.x
            this.getModel().setValue("billname",
                    String.format(ResManager.loadKDString("%1$s-资金来源%2$s", "FundSourceBillPlugin_3", "pmgt-pmas-formplugin"),
                            project.getString("name"),newVersion.toPlainString()));
            this.getModel().setValue("createorg", obj.get("createorg"));
            // createorg is taken from the source bill and locked for the new version.
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});

            //复制资金来源分录
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("fundentry");
            // The row copy is wrapped in beginInit/endInit, and the grid is refreshed explicitly
            // with updateView afterwards.
            this.getModel().beginInit();
            for(DynamicObject entry : entries) {
                int rowIndex=this.getModel().createNewEntryRow("fundentry");
                this.getModel().setValue("sourcetype",entry.get("sourcetype"), rowIndex);
                this.getModel().setValue("amount", entry.get("amount"),rowIndex);
                // The source row's currententryamt becomes this row's oldamount, the baseline that
                // propertyChanged subtracts to get diffamount.
                this.getModel().setValue("oldamount",entry.get("currententryamt"), rowIndex);

                this.getModel().setValue("note",entry.get("note"), rowIndex);
                this.getModel().setValue("formofinvest", entry.get("formofinvest"), rowIndex);
                this.getModel().setValue("investcurrency",entry.get("investcurrency"), rowIndex);
                this.getModel().setValue("scale", entry.get("scale"), rowIndex);

                // Copied rows keep their source type and amount locked; only rows added later are
                // fully editable.
                this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"sourcetype", "amount"});
            }
            this.getModel().endInit();
            this.getView().updateView("fundentry");

            // The org for the budget-control check comes from the source bill here and from the
            // current model in the else branch.
            orgId = obj.getDynamicObject("org").getPkValue();

        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_unaudit"});
            orgId = ((DynamicObject)getModel().getValue("org")).getPkValue();
        }

        BigDecimal newVersion = this.getModel().getDataEntity().getBigDecimal("version");
        // Any version above 1 also locks createorg, which covers later versions reopened without
        // adjustId.
        if(newVersion.compareTo(BigDecimal.ONE) > 0){
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
        }

        //已设置资金来源的项目，项目总资金不允许修改，只允许通过资金来源分录修改
        int entryRowCount = this.getModel().getEntryRowCount("fundentry");
        // totalamount is typed by hand only while there are no fund rows; once rows exist it is
        // derived from them.
        if (entryRowCount < 1){
            this.getView().setEnable(Boolean.TRUE, new String[]{"totalamount"});
        }else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"totalamount"});
        }

        //是否启预算管控
        Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService",
                "isControl", new Object[]{"pmas_projfundsource", orgId});
        if(result != null && result){
            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap2"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap2"});
        }
        // Clears the dirty flag so the values written during binding are not treated as user
        // edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case DELETEENTRY:

                BigDecimal value = (BigDecimal)this.getModel().getValue("version");
                // Deletion is restricted only in later versions (above 1.0); a first version can
                // delete any row.
                if (value.compareTo(new BigDecimal("1.0")) > 0) {
                    EntryGrid grid = this.getControl("fundentry");
                    int[] selectRows = grid.getSelectRows();
                    boolean valid = true;
                    //上版本
                    DynamicObject lastVersionFundSource = getLastVersionFundSource();
                    DynamicObjectCollection entries = lastVersionFundSource.getDynamicObjectCollection("fundentry");
                    int len = entries.size();
                    if (len > 0){
                        // Rows from the previous version are taken to be the first len rows.
                        // Example: previous version had 3 rows and rows {1, 4} are selected; 1 ≤
                        // 2, so the whole delete is cancelled and the user is told to set the
                        // amount to 0 instead.
                        for (int row : selectRows) {
                            //判断是否是上版本行（前n行）
                            if (row <= len - 1){
                                valid = false;
                                break;
                            }
                        }
                    }
                    if (!valid){
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("上版本的资金来源不能删除，请将金额设为0。", "FundSourceBillPlugin_5", "pmgt-pmas-formplugin"));
                        return;
                    }
                }
                break;
        }

    }

    /**
     * 获取上版本的资金来源
     *
     * @return 资金来源单据
     */
    private DynamicObject getLastVersionFundSource() {
        // Finds the bill of the same project and same calendar year whose version is one lower
        // (3.0 looks for 2.0), and returns the first match with its fund entries.
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        DynamicObject pro = (DynamicObject) this.getModel().getValue("project");
        QFilter qFilter = new QFilter("version", "=", version.subtract(new BigDecimal("1.0").setScale(1)));
        qFilter.and(new QFilter("project", "=", pro.getPkValue()));
        Date year = (Date) this.getModel().getValue("year");
        // The year date is turned into a calendar year in the system default zone and matched
        // against YEAR(year) in the query.
        qFilter.and(new QFilter("YEAR(year)", "=", year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear()));
        DynamicObject[] fundSources = BusinessDataServiceHelper.load("pmas_projfundsource", "id,billno,fundentry", new QFilter[]{qFilter});
        return fundSources[0];
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case DELETEENTRY:
                // After rows are deleted, totals are recomputed before scales, and totalamount
                // becomes editable again only when no rows remain.
                setTotalAmoutAndTotaldiffAmout();
                //所有行为删除状态时，项目总资金才可又修改
                int entryRowCount = this.getModel().getEntryRowCount("fundentry");
                if (entryRowCount < 1){
                    this.getView().setEnable(Boolean.TRUE, new String[]{"totalamount"});
                }
                setEntryScale();
                break;
            case "newentry":
                // A new row makes totalamount derived, so it is locked.
                this.getView().setEnable(Boolean.FALSE, new String[]{"totalamount"});
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change of the set is read; its row index is used for entry fields.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        switch (key){
            case "project":
                //项目变更时，带出建设组别
                DynamicObject projectObj = (DynamicObject) changeData.getNewValue();
                if(projectObj!=null){
                    this.getModel().setValue("projkind", projectObj.get("group"));
                }
                break;
            case "amount":
                EntryGrid grid = this.getView().getControl("fundentry");
                // The plain grid sum of amount, with no currency conversion, is checked against
                // the ceiling.
                BigDecimal sumOfNotConsiderCur = grid.getSum("amount");
                BigDecimal maximum = new BigDecimal(MAXIMUM);
                if(maximum.compareTo(sumOfNotConsiderCur) <= 0){
                    this.getView().showTipNotification(ResManager.loadKDString("项目总资金超过限额，请重新填写。",
                            "FundSourceBillPlugin_2", "pmgt-pmas-formplugin"));
                    this.getModel().setValue("amount", 0, rowIndex);
                    break;
                }
                //汇总总金额及差额
                setTotalAmoutAndTotaldiffAmout();
                //重新设置金额百分比
                setEntryScale();
                break;
            case "investcurrency":
                setTotalAmoutAndTotaldiffAmout();
                break;
            case "totalamount":
                // Only adjust bills track totaldiffamount here. Example: new total 120 against
                // totaloldamount 100 gives 20.
                String type = (String) this.getModel().getValue("type");
                if (StringUtils.equals(BillTypeEnum.ADJUST.getValue(), type)) {
                    BigDecimal newAmount = NumberHelper.toBigDecimal(changeData.getNewValue());
                    BigDecimal oldAmount = NumberHelper.toBigDecimal(this.getModel().getValue("totaloldamount", rowIndex));
                    this.getModel().setValue("totaldiffamount", newAmount.subtract(oldAmount), rowIndex);
                }
                break;
            case "year":
                //同一项目同一年度只允许存在一张资金来源单
                DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
                // The one-bill-per-project-and-year check is skipped for adjust bills, which share
                // project and year with their source.
                if (project != null && adjustId == null && this.getModel().getValue("year") != null) {
                    QFilter filter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                    // Excludes this bill itself so re-saving or re-selecting the same year does
                    // not count as a duplicate.
                    filter.and("id", "!=", this.getModel().getDataEntity().getPkValue());
                    Date year = (Date) this.getModel().getValue("year");
                    LocalDate localDate = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    filter.and("YEAR(year)", "=", localDate.getYear());
                    DynamicObject[] fundBills = BusinessDataServiceHelper.load("pmas_projfundsource", "id", new QFilter[]{filter});
                    if (fundBills.length != 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前项目下已存在该年度的资金来源，请重新选择年度。",
                                "FundSourceBillPlugin_6", "pmgt-pmas-formplugin"));
                        // On a duplicate, the year reverts to its previous value.
                        this.getModel().setValue("year", changeData.getOldValue());
                        break;
                    }
                }
                break;
            case "currententryamt":
                // curinvestamt is the sum of currententryamt over all rows; the edited row's
                // diffamount is new minus oldamount, written only for non-negative values.
                // Example: 50 against oldamount 30 gives 20.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fundentry");
                BigDecimal sum = BigDecimal.ZERO;
                if (entryEntity.size() > 0) {
                    sum = entryEntity.stream().map(obj -> obj.getBigDecimal("currententryamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
                this.getModel().setValue("curinvestamt", sum);
                BigDecimal newAmount = NumberHelper.toBigDecimal(changeData.getNewValue());
                if (newAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    BigDecimal oldAmount = NumberHelper.toBigDecimal(this.getModel().getValue("oldamount", rowIndex));
                    this.getModel().setValue("diffamount", newAmount.subtract(oldAmount), rowIndex);
                }
                break;
        }
    }

    /**
     * Each row's scale is its amount divided by the sum of all amounts (10 decimals, HALF_UP)
     * times 100. Example: amounts 30 and 70 give 30 and 70; a zero or negative sum sets every
     * scale to 0. Raw amounts are used regardless of currency.
     */
    protected void setEntryScale() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fundentry");
        if (entryEntity.size() > 0) {
                BigDecimal sum = entryEntity.stream().map(obj -> obj.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                for (DynamicObject entry : entryEntity) {
                    BigDecimal totalAmount = entry.getBigDecimal("amount");
                    if (sum.compareTo(BigDecimal.ZERO) > 0) {
                        entry.set("scale", totalAmount.divide(sum,10,RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
                    } else {
                        entry.set("scale", BigDecimal.ZERO);
                    }
                }
        }
        // Rows were changed directly with entry.set, so the model cache and the grid are refreshed
        // explicitly.
        this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView("fundentry");
    }

    // 资金来源变更单汇总信息
    protected void setTotalAmoutAndTotaldiffAmout() {
        // totalamount is the sum of row amounts converted into the header currency through the
        // org's exchange-rate table at the current date; then totaldiffamount is totalamount minus
        // totaloldamount. With no rows, totalamount is 0 and the difference is minus
        // totaloldamount.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fundentry");
        BigDecimal sum = new BigDecimal(0);

        if (!entryEntity.isEmpty()) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            DynamicObject exRateTable = null;
            if (org != null){
                exRateTable = CurrencyHelper.getExRateTable((Long) org.getPkValue());
            }
            // Without org, currency or rate table, the raw grid sum is used and the method returns
            // early, leaving totaldiffamount unchanged.
            if (org == null || currency == null || exRateTable == null) {
                EntryGrid grid = this.getView().getControl("fundentry");
                BigDecimal sumOfNotConsiderCur = grid.getSum("amount");
                //赋值
                this.getModel().setValue("totalamount", sumOfNotConsiderCur);
                return;
            }
            Long targCurId = (Long) currency.getPkValue();
            Long exRateTableId = (Long) exRateTable.getPkValue();
            for (DynamicObject row : entryEntity) {
                DynamicObject currentCur = row.getDynamicObject("investcurrency");
                BigDecimal currentAmount = row.getBigDecimal("amount");
                // Rows with no currency, or with a null or zero amount, add nothing to the sum.
                if (currentCur != null && currentAmount != null && currentAmount.compareTo(BigDecimal.ZERO) != 0) {
                    Long srcCurId = (Long) currentCur.getPkValue();
                    BigDecimal exchangeRate = CurrencyHelper.getExChangeRate(srcCurId, targCurId, exRateTableId, new Date());
                    // A missing or zero rate counts as 1. Example: amount 100 at rate 7 gives 700;
                    // with no rate it gives 100.
                    if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        exchangeRate = BigDecimal.ONE;
                    }
                    BigDecimal convertedAmount = currentAmount.multiply(exchangeRate);
                    sum = sum.add(convertedAmount);
                }
            }
        }
        //赋值
        this.getModel().setValue("totalamount", sum);
        this.getView().updateView("totalamount");
        //差额 = 总金额 - 总原始金额
        BigDecimal totalAmout = NumberHelper.toBigDecimal(this.getModel().getValue("totalamount"));
        BigDecimal totalOldAmout = NumberHelper.toBigDecimal(this.getModel().getValue("totaloldamount"));
        this.getModel().setValue("totaldiffamount", totalAmout.subtract(totalOldAmout));
    }

    /**
     * F7操作监听事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();

        switch (key){
            case "project":
                //条件过滤-》查询项目
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                List<Long> orgList = new ArrayList<>();
                orgList.add((Long) org.getPkValue());

                Map<Object, String> projects = ProjectPermissionHelper.getEntityPermProjByOrgList(orgList, true, "pmas_projfundsource", "new");

                Set<Object> projectIds = projects.keySet();
                QFilter filter = new QFilter("project", "in", projectIds);
                // With a year chosen, only bills of that calendar year exclude a project; with no
                // year, a bill of any year excludes it.
                if (this.getModel().getValue("year") != null) {
                    //项目下的单据时间-》在资金来源单据存在
                    Date year = (Date) this.getModel().getValue("year");
                    LocalDate localDate = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    filter.and("YEAR(year)", "=", localDate.getYear());
                }

                DynamicObject[] fundBills = BusinessDataServiceHelper.load("pmas_projfundsource", "project", new QFilter[]{filter});
                if (fundBills.length != 0) {
                    for (DynamicObject bill : fundBills) {
                        // Projects that already have such a bill are removed from the candidate
                        // set.
                        projectIds.remove(bill.getDynamicObject("project").getPkValue());
                    }
                }
                ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
                // The remaining ids become an id-in filter on the project list shown by the
                // picker.
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", projectIds.toArray(new Object[projectIds.size()])));
                break;
        }
    }
}
