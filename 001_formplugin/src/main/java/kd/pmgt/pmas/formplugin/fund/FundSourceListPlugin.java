/*
 * List plugin for project fund source bills (pmas_projfundsource) that hides the new, edit and
 * delete buttons, guards the adjust, new and unaudit operations, and sends project-name hyperlinks
 * to the project approval bill. beforeDoOperation is the main gate: each guarded case either shows
 * a tip and cancels the operation or lets it go on, and the adjust case also opens a new fund
 * source form carrying the id of the latest audited valid version. The org id for that form comes
 * from the page cache under ORGCACHE, and the new check reads project ids cached under
 * click_project_cache; this plugin only reads both entries. closedCallBack refreshes the list when
 * a child form opened with the project_addnew action closes.
 */
package kd.pmgt.pmas.formplugin.fund;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;

public class FundSourceListPlugin extends AbstractPmasListPlugin {


    /**
     * Operate key matched in beforeDoOperation to run the adjust checks.
     */
    private static final String ADJUST_OP = "adjust";

    private static final String NEW = "NEW";

    /**
     * Page cache key whose value is passed as orgId to the adjust form; it is only read here, so
     * an unset entry gives null.
     */
    private static final String ORGCACHE = "ORGCACHE";

    private static final String PROJECTCACHE = "PROJECTCACHE";


    /**
     * Hides the three buttons before data binds; listRowClick hides them again on each row click.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE,"btnnew","btnedit","btndel");
    }

    public  void  listRowClick(ListRowClickEvent evt){
        this.getView().setVisible(Boolean.FALSE,"btnnew","btnedit","btndel");
    }

    /**
     * Runs the superclass checks first, then checks by operate key; any key other than adjust, new
     * and unaudit passes untouched. A failed check sets cancel and returns, so the operation does
     * not run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opertate = (FormOperate) args.getSource();
        String operateKey = opertate.getOperateKey();
        //归属组织信息
        String orgId = this.getPageCache().get(ORGCACHE);
        ListView listView = (ListView) this.getView();
        // 列表选中的行
        ListSelectedRowCollection listSelectedData = listView.getSelectedRows().getBillListSelectedRowCollection();
        // listSelectedData is read once up front and shared by the adjust and unaudit cases, which
        // both need exactly one row; a null collection or, say, two selected rows cancels with the
        // single-record tip.
        switch (operateKey) {
            case ADJUST_OP:
                //调整前先判断当前关联的资金来源对应项目存在未审核的单据，则不能进行调整。
                if (listSelectedData != null && listSelectedData.size() == 1) {
                    Object pkValue;
                    ListSelectedRow curRow = listSelectedData.get(0);
                    pkValue = curRow.getPrimaryKeyValue();
                    // The selected row is reloaded in full so its project, year and isvalid flag
                    // can be read.
                    DynamicObject fundSourceObj = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_projfundsource");
                    DynamicObject project = fundSourceObj.getDynamicObject("project");

                    //未设置项目的，不进行调整
                    if (project == null) {
                        getView().showTipNotification(ResManager.loadKDString("当前选中的数据未设置项目。", "FundSourceListPlugin_13", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // The date is reduced to its calendar year in the JVM default time zone, so
                    // the year filter below matches every bill of the project in that year
                    // whatever its day or month.
                    Date billYear = fundSourceObj.getDate("year");
                    // 将Date转换为Instant
                    Instant instant = billYear.toInstant();

                    // 转换Instant到年份
                    int year = instant.atZone(ZoneId.systemDefault()).toLocalDate().getYear();

                    //项目跟当前的项目一致，年份跟当前选中的年份一致，单据状态未A，已保存，以及B，已提交的单据
                    QFilter projFilter = new QFilter("project", QCP.equals, Long.parseLong(project.getPkValue().toString()));
                    // With the project and year filters, this finds bills of the same project and
                    // year not yet in status C; one or more such bills blocks the adjustment.
                    QFilter statusFilter = new QFilter("billstatus", QCP.not_equals, BillStatus.C.name());
                    QFilter yearFilter = new QFilter("YEAR(year)", QCP.equals, year);
                    // isvalid marks the current version; a row without it cancels with the
                    // latest-version tip.
                    boolean isValid = fundSourceObj.getBoolean("isvalid");
                    //如果当前数据是最新的数据，才调整，否则，提示“请选择最新版本的数据进行调整”
                    if (isValid) {
                        //判断是否有未审核的单据，如果有，则提示
                        DynamicObjectCollection unAuditFunds = QueryServiceHelper.query("pmas_projfundsource", "id,billname,billno,billstatus", new QFilter[]{projFilter, statusFilter, yearFilter});
                        if(unAuditFunds.size()>0){
                            getView().showTipNotification(ResManager.loadKDString("该项目存在未审核的资金来源单据。", "FundSourceListPlugin_6", "pmgt-pmas-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }else{
                            //构建单据查询条件，进行下一步新增
                             statusFilter = new QFilter("billstatus", QCP.equals, BillStatus.C.name());
                            // The second query keeps only audited, valid bills of the project and
                            // year, sorted by version descending, so index 0 is the highest
                            // version and its id becomes adjustId.
                            QFilter validQFilter = new QFilter("isvalid", QCP.equals, Boolean.TRUE);
                            DynamicObject[] aduitfundsoures = BusinessDataServiceHelper.load("pmas_projfundsource", "id,billname,billno,billstatus", new QFilter[]{projFilter, statusFilter, yearFilter,validQFilter}, "version desc");
                            Object pk = aduitfundsoures[0].getPkValue();
                            // Parameters for the adjust form: its form id, the bill being
                            // adjusted, the project id as a string and the cached org id.
                            HashMap<String, Object> param = new HashMap<String, Object>();
                            param.put("formId", "pmas_projfundsource");
                            param.put("adjustId", pk);
                            param.put("projectId",project.getPkValue().toString());
                            param.put("orgId", orgId);
                            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                            // Opened in add-new status in a new main tab; the adjust operation
                            // itself is not cancelled and goes on after the break.
                            showParameter.setStatus(OperationStatus.ADDNEW);
                            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(showParameter);
                        }
                    } else {
                        //提示信息，请选择最新版本的数据进行调整
                        getView().showTipNotification(ResManager.loadKDString("请选择最新版本的数据进行调整。", "FundSourceListPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                } else {
                    getView().showTipNotification(ResManager.loadKDString("只能选择列表中的一条记录进行调整。", "FundSourceListPlugin_12", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case "new":
                //如果当前项目已存在资金来源单据，则不能再新增
                //从页面缓存中获取多选项目数据
                String clickProjectList = this.getPageCache().get("click_project_cache");
                List<Long> projectIds;
                // With no cached project list, or an empty one, the new check does nothing and the
                // operation proceeds.
                if (StringUtils.isNotEmpty(clickProjectList)) {
                    //查看资金来源单据中是否已存在这些项目，如果存在则不允许新增
                    projectIds = SerializationUtils.fromJsonStringToList(clickProjectList, Long.class);
                    if(projectIds.size()>0){
                        // One existing fund source bill for any cached project is enough to
                        // cancel; for example three cached ids where one project already has a
                        // bill gives a non-empty result and the tip.
                        QFilter projectFilter = new QFilter("project", QCP.in, projectIds);
                        DynamicObject[] fundBill = BusinessDataServiceHelper.load("pmas_projfundsource", "",
                                new QFilter[]{projectFilter});
                        // An empty result returns without cancelling, so new continues.
                        if(fundBill.length==0){
                            return;
                        }
                        getView().showTipNotification(ResManager.loadKDString("当前项目已存在资金来源单据，请查看资金来源列表。", "FundSourceListPlugin_15", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                break;
                //反审核，当前单据为自动生成的，不允许反审核
            case "unaudit":
                // Unaudit also needs exactly one row and shows the same single-record tip when
                // that fails.
                if (listSelectedData != null && listSelectedData.size() == 1) {
                    Object pkValue;
                    ListSelectedRow curRow = listSelectedData.get(0);
                    pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject fundSourceObj = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_projfundsource");
                    // issys marks an automatically generated bill; such bills cannot be unaudited,
                    // while all others pass this check.
                    boolean issys = fundSourceObj.getBoolean("issys");
                    //自动生成的单据，提示不允许反审核
                    if(issys){
                        getView().showTipNotification(ResManager.loadKDString("自动生成的资金来源，不允许反审核。", "FundSourceListPlugin_11", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                } else {
                    getView().showTipNotification(ResManager.loadKDString("只能选择列表中的一条记录进行调整。", "FundSourceListPlugin_12", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * For the project_name column, cancels the default link handling and opens the project's
     * approval bill instead; other columns keep the superclass behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The clicked row's primary key and the list's bill form id are used to reload the fund
        // source bill and reach its project.
        Object budgetId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = billList.getBillFormId();
        String fieldName = args.getFieldName();

        if ("project_name".equals(fieldName)) {
            args.setCancel(true);
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetId, billFormId);
            QFilter qFilter = new QFilter("pro","=",budget.getDynamicObject("project").getPkValue());
            // Approval bills in status A are excluded; of the rest, the first one returned is
            // opened in view mode. If none match, nothing opens, since the default handling was
            // already cancelled.
            qFilter.and(new QFilter("billstatus","!=","A"));
            DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{qFilter});
            if (projectApprovals != null && projectApprovals.length > 0) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(projectApprovals[0].getPkValue());
                showParameter.setFormId("pmas_pro_approval");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * A child form closing with action id project_addnew triggers the refresh operation so the
     * list picks up new data; other action ids only go through the superclass.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();

        if(StringUtils.equals(CALLBACKKEY_ADDNEW,key)){
            this.getView().invokeOperation(OPERATE_REFRESH);
        }
    }

    /**
     * Operate key invoked on the list view after the add-new child form closes.
     */
    private static final String OPERATE_REFRESH = "refresh";
    /**
     * Action id compared against the closed callback event's action id.
     */
    private static final String CALLBACKKEY_ADDNEW = "project_addnew";

}
