/*
 * Customizes the budget list so that one list class serves several budget forms:
 * getSourceTypeFilter turns the list's bill form id into a sourcetype filter, and setFilter, the
 * "new" check and the adjust check all reuse it. A project id kept as a string in the page cache
 * under PROJECTCACHE ties the list to a project. beforeShowBill passes that id on to any bill it
 * opens, and the "new" operation drops the id once the project already has a budget of this source
 * type. The adjust operation checks for one approved, valid budget with no unapproved sibling and
 * an open project, then opens the adjust form in a new main tab. Clicking the project name opens a
 * project kanban for one of the project's approvals whose status is not "A".
 */
package kd.pmgt.pmas.formplugin.budget;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * description: 预算列表插件
 * 
 */
public class BudgetListPlugin extends AbstractPmasListPlugin {

    /**
     * Operation key matched in beforeDoOperation's switch to start the increase/decrease
     * adjustment flow.
     */
    private static final String ADJUST_OP = "adjust";// 调整操作
    /**
     * Page-cache key whose value this class reads as a project id string, parses with Long.valueOf
     * and removes, but never writes.
     */
    private static final String PROJECTCACHE = "ProjectPermListPlugin_projectId"; // 项目ID缓存键


    /**
     * The source-type condition is added only when the form id maps to one, so lists of other form
     * ids show every source type.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter sourceTypeFilter = getSourceTypeFilter();
        if (sourceTypeFilter != null) {
            e.getQFilters().add(sourceTypeFilter);
        }
        // A size of 0 means no org condition is set among the control filters, and passing null
        // drops the default main-org restriction.
        if (getControlFilters().getFilter("org.id").size() == 0) {
            e.setMainOrgQFilter(null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opertate = (FormOperate) args.getSource();
        String operateKey = opertate.getOperateKey();
        // Null or empty when no project id is cached, which skips the whole "new" check.
        String projectId = this.getPageCache().get(PROJECTCACHE);
        switch(operateKey) {
        // 新增前校验
        case "new":
            // 从项目过来的才校验
            if(StringUtils.isNotEmpty(projectId)) {
                // Long.valueOf throws if the cached value is not a number, so the cache must hold
                // a plain numeric id.
                QFilter filter = new QFilter("project", QCP.equals, Long.valueOf(projectId));
                QFilter sourceTypeFilter = getSourceTypeFilter();
                if(sourceTypeFilter != null) {
                    filter.and(sourceTypeFilter);
                }
                // 查询当前项目是否已存在预算
                DynamicObjectCollection budgets =
                    QueryServiceHelper.query("pmas_budget", "id,name,billno,billstatus", new QFilter[] {filter});
                // An existing budget does not cancel the new operation; it only clears the cached
                // id, so beforeShowBill no longer passes projectId to the new bill.
                if(!budgets.isEmpty()) {
                    // 移除pageCache中的项目id，防止后续操作影响
                    this.getPageCache().remove(PROJECTCACHE);
                }
            }
            break;
        case ADJUST_OP:// 增减预算调整不允许批量操作 勾选单条数据
            IListView view = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows().getBillListSelectedRowCollection();
            // Exactly one row must be selected: selecting 3 rows gives size 3, and the operation
            // is cancelled with a tip.
            if (selectedRows != null && selectedRows.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量调整，请选择一条记录。", "BudgetListPlugin_17", "pmgt-pmas-formplugin"));
                args.setCancel(true);
                break;
            }
            String billStatus = selectedRows != null ? selectedRows.get(0).getBillStatus() : null;
            // "C" is the same status code as BillStatus.C used in the query below; any other
            // status cancels.
            if (!"C".equals(billStatus)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择已审批的数据。", "BudgetListPlugin_12", "pmgt-pmas-formplugin"));
                args.setCancel(true);
                break;
            }
            // 校验是否存在未审批的其他版本数据
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            // The full budget is loaded because its project (with prostatus), isvalid flag and org
            // are all needed below.
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmas_budget");
            DynamicObject project = budget.getDynamicObject("project");
            Object projectid = project.getPkValue();
            boolean isValid = budget.getBoolean("isvalid");
            Object orgId = budget.getDynamicObject("org").getPkValue();
            // 过滤非已审批单据
            QFilter projFilter = new QFilter("project", QCP.equals, projectid);
            // Collects other budgets of the same project and source type whose status is anything
            // but C.
            QFilter unauditFilter = new QFilter("billstatus", QCP.not_equals, BillStatus.C.name());
            QFilter sourceFilter = getSourceTypeFilter();
            // Adjustment goes ahead only when this query returns nothing and the budget is flagged
            // valid; otherwise the else branch cancels with the "not the effective version" tip.
            DynamicObjectCollection unAudit = QueryServiceHelper.query("pmas_budget", "id,name,billno,billstatus",
                    new QFilter[] {projFilter, unauditFilter, sourceFilter});
            // 不存在未审批单据 并且是有效版本
            if (unAudit.size() <= 0 && isValid) {
                // 校验项目状态
                DynamicObject proStatus = project.getDynamicObject("prostatus");
                // Defaults to an empty string when the project has no status, so the equals checks
                // below still run, and an empty number matches neither closed value.
                String proStatusNumber = StringUtils.EMPTY;
                if(proStatus != null) {
                    proStatusNumber = proStatus.getString("number");
                }
                // 为业务关闭 或者财务关闭则不允许增减调整
                if (proStatusNumber.equals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
                        || proStatusNumber.equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("项目状态为“业务关闭”或“财务关闭”，无法进行调整。",
                            "BudgetListPlugin_18", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    break;
                }
                // The adjust form opens with the same bill form id as this list, so each of the
                // in, out and total budget lists opens its own form type in ADDNEW status, with
                // adjustId, projectId and orgId as parameters.
                ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
                String billFormId = listShowParameter.getBillFormId();
                HashMap<String, Object> param = new HashMap<>();
                param.put("formId", billFormId);
                param.put("adjustId", primaryKeyValue);
                param.put("projectId", projectid);
                param.put("orgId", orgId);
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // Opening the form leaves the operation uncancelled, unlike each failed check
                // above.
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前版本不是生效版本，不允许调整。",
                        "BudgetListPlugin_16", "pmgt-pmas-formplugin"));
                args.setCancel(true);
                break;
            }
            break;
        }
    }

    /**
     * Forwards the cached project id to the opened bill as the custom param "projectId"; once the
     * "new" check has removed it, nothing is added.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String projectId = this.getPageCache().get(PROJECTCACHE);
        if(StringUtils.isNotEmpty(projectId)) {
            e.getParameter().getCustomParams().put("projectId", projectId);
        }
    }

    /**
     * Only clicks on "project_name" are handled. Default navigation is cancelled, the budget is
     * reloaded through the list's bill form id, and approvals with pro equal to its project and
     * status other than "A" are loaded.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        Object budgetId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = billList.getBillFormId();
        String fieldName = args.getFieldName();
        if ("project_name".equals(fieldName)) {
            args.setCancel(true);
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetId, billFormId);
            QFilter qFilter = new QFilter("pro", QCP.equals, budget.getDynamicObject("project").getPkValue());
            qFilter.and(new QFilter("billstatus", QCP.not_equals, "A"));
            DynamicObject[] projectApprovals =
                BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[] {qFilter});
            // When several approvals match, the first array element is used. When none match,
            // nothing opens, and because the click was already cancelled it does nothing.
            if (projectApprovals != null && projectApprovals.length > 0) {
                Map<Object, Object> custormMap = new HashMap<Object, Object>();
                custormMap.put("proAppId", projectApprovals[0].getPkValue());
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", custormMap);
                // The kanban form gets the approval id through its custom params under "proAppId".
                FormShowParameter showParameter = BillShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /** 根据表单重新设置过滤 */
    private QFilter getSourceTypeFilter() {
        // Maps the list's form id to a source type: for example "pmas_outbudget" yields sourcetype
        // = the OUT value. Any other id returns null, meaning no condition, so each caller must
        // allow for null.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();
        switch (billFormId) {
            case "pmas_inbudget":
                return new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.IN.getValue());
            case "pmas_outbudget":
                return new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
            case "pmas_totalbudget":
                return new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.TOTAL.getValue());
            default:
                return null;
        }
    }
}
