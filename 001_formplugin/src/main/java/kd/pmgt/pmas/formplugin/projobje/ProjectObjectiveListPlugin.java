/*
 * Guards and extends operations on the project objective list. Before invalidlist, adjustobj and
 * validbar run, the selection is checked. Invalidation allows one row, runs invalidbar and then
 * opens the cancellation dialog. Adjustment needs one audited, valid row that is the latest
 * version. Restoring is blocked for any row already adjusted. A passed adjustobj triggers copy,
 * and beforeShowBill tags the copied form with invokeOper and parentBillId, which the bill form's
 * copy handling reads. The dialog's close callback writes the returned date, operator and opinion
 * to the selected objective, saves it and invokes invalid. Hyperlinks on project_name open the
 * project, and hyperlinks on objstatus show stored cancellation data read-only in the same dialog.
 */
package kd.pmgt.pmas.formplugin.projobje;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectObjectiveListPlugin extends AbstractPmasListPlugin {

    private static final String OPERATE_INVALID = "invalidlist";
    private static final String OPERATE_ADJUST = "adjustobj";
    private static final String OPERATE_VALIDBAR = "validbar";
    private static final String INVOKEOPER = "invokeOper";
    private static final String PARENTID = "parentBillId";
    private static final String CANCAL_FORM = "pmas_cancelinformation";  //作废界面
    /**
     * A closed callback with this action id refreshes the list.
     */
    private static final String CALLBACKKEY_ADDNEW = "project_addnew";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        String key = formOperate.getOperateKey();
        // Each rejected case sets cancel and breaks out early, so later checks for that operation
        // are skipped.
        switch (key) {
            case OPERATE_INVALID:
                // Selecting more than one row shows a message and cancels. This one-row rule is
                // what lets closedCallBack later take the first selected row as the bill to
                // update.
                if (((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
                    this.getView().showMessage(ResManager.loadKDStringExt("不支持批量操作，一次只能作废一条目标。",
                            "ProjectObjectiveListPlugin_7", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    break;
                }
                // Runs invalidbar on the selected row. The cancellation dialog opens only if that
                // succeeds, and invalidlist itself is not cancelled here.
                OperationResult invalidlist = this.getView().invokeOperation("invalidbar");
                if (invalidlist.isSuccess()) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setFormId(CANCAL_FORM);
                    parameter.setCloseCallBack(new CloseCallBack(this, CANCAL_FORM));
                    this.getView().showForm(parameter);
                }
                break;

            case OPERATE_ADJUST:
                ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection();
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能调整一条数据。"
                            , "ProjectObjectiveListPlugin_8"
                            , "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    break;
                }
                // The size check above leaves at most one row, and get(0) takes it.
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject projObjective = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_projectobjective");
                // A bill that is not audited can be edited in place, so adjustment is refused.
                if (!StringUtils.equals(projObjective.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据未审核，可直接修改。"
                            , "ProjectObjectiveListPlugin_9"
                            , "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    break;
                }

                // Only objectives whose status is valid may be adjusted.
                if (!StringUtils.equals(projObjective.getString("objstatus"), ProjValidEnum.VALID.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择状态为“有效”的数据进行调整。"
                            , "ProjectObjectiveListPlugin_10"
                            , "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    break;
                }
                // A null relationobj marks an original bill. Any bill that references it as its
                // predecessor means a newer version exists, so this one is not the latest.
                DynamicObject contObject = projObjective.getDynamicObject("relationobj");
                if (contObject == null) {
                    QFilter filter = new QFilter("relationobj", "=", projObjective.getPkValue());
                    DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{filter});
                    if (adjustObjs.length > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选取最新的记录进行调整。"
                                , "ProjectObjectiveListPlugin_4"
                                , "pmgt-pmas-formplugin"));
                        args.setCancel(true);
                        break;
                    }
                } else {
                    // For an already adjusted bill, the bills referencing it are loaded with the
                    // highest version first. Adjustment is refused when any exist and the first
                    // one is not this bill.
                    QFilter filter = new QFilter("relationobj", "=", projObjective.getPkValue());
                    DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{filter}, "version desc");
                    if (adjustObjs.length > 0 && !projObjective.getPkValue().equals(adjustObjs[0].getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选取最新的记录进行调整。"
                                , "ProjectObjectiveListPlugin_4"
                                , "pmgt-pmas-formplugin"));
                        args.setCancel(true);
                        break;
                    }
                }
                break;
            case OPERATE_VALIDBAR:
                // Checks every selected row. The first row found to have a successor cancels the
                // operation, and its break leaves only the loop; the switch is exited at the break
                // after it.
                ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
                for (ListSelectedRow row : listSelectedData) {
                    DynamicObject objectiveObj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pmas_projectobjective");
                    QFilter filter = new QFilter("relationobj", "=", objectiveObj.getPkValue());
                    DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{filter});
                    if (adjustObjs.length > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("项目目标已调整，请勿反作废。如有需要，请操作最后续版本。",
                                "ProjectObjectiveListPlugin_11", "pmgt-pmas-formplugin"));
                        args.setCancel(true);
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OPERATE_ADJUST:
                // Once adjustobj has passed the checks, copy opens a new bill form, and
                // beforeShowBill marks that form as a copy of the selected objective.
                this.getView().invokeOperation("copy");
                break;
            default:
                break;
        }
    }

    /**
     * 功能描述:跳转至项目 & 作废操作
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        int rowIndex = args.getRowIndex();

        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
        // rowIndex counts across all pages, but the collection holds only the current page, so the
        // remainder picks the row within it. With a page size of 20, row 25 maps to index 5.
        ListSelectedRow curRow = rows.get(rowIndex % list.getPageSize());
        Object pkValue = curRow.getPrimaryKeyValue();
        // The project link uses the list's current selected row, while the status link below uses
        // the clicked row's key.
        Object budgetId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = list.getBillFormId();

        if (StringUtils.equals("project_name", fieldName)) {
            args.setCancel(true);
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetId, billFormId);
            // The bill's project reference supplies the primary key for the project detail form.
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(budget.getDynamicObject("project").getPkValue()));
        } else if (StringUtils.equals("objstatus", fieldName)) {
            args.setCancel(true);
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_projectobjective");

            String objstatus = object.getString("objstatus");
            // Only invalid objectives carry cancellation data. The keys formoperationdate,
            // formoperator and formopinion, together with sign set to view, match what the dialog
            // reads to fill its fields and hide its OK button. The operator is passed as its
            // primary key.
            if (StringUtils.equals(objstatus, ProjValidEnum.INVALID.getValue())) {
                Map<String, Object> customMap = new HashMap<>();
                customMap.put("formoperationdate", object.get("operationdate"));
                customMap.put("formoperator", object.getDynamicObject("operator").getPkValue());
                customMap.put("formopinion", object.get("opinion"));
                customMap.put("sign", "view");
                customMap.put("formId", CANCAL_FORM);

                // The map also carries formId, which names the dialog form to open, and the form
                // is shown in view status as a modal.
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(customMap);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);

                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前单据无作废记录，无法查看作废信息。",
                        "ProjectObjectiveListPlugin_12", "pmgt-pmas-formplugin"));
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        if (StringUtils.equals(CANCAL_FORM, key)) {
            if (returnData != null) {
                // invalidlist allows only one selected row, so the first selected row is the
                // objective that was just sent through invalidbar.
                Object taskId = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
                DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(taskId, "pmas_projectobjective");
                dataEntity.set("operator", returnData.get("operator"));
                dataEntity.set("opinion", returnData.get("opinion"));
                dataEntity.set("operationdate", returnData.get("operationdate"));

                // Saved before invalid runs, so the dialog values are stored on the bill before
                // the operation acts on it.
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                this.getView().invokeOperation("invalid");
            }
        } else if (StringUtils.equals(CALLBACKKEY_ADDNEW, key)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 功能描述: 点击复制按钮-先将父单据的id,传到子单据
     *
     * @param: e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
        // selKey stays null when there is no current row. Otherwise it is the primary key of the
        // selected objective, taken from the loaded bill when its version exceeds 1.
        Object selKey = null;
        if (row != null) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pmas_projectobjective");
            if (object.getBigDecimal("version").compareTo(BigDecimal.ONE) > 0) {
                selKey = object.getPkValue();
            } else {
                selKey = row.getPrimaryKeyValue();
            }
        }
        // Only forms opened with iscopy set to true are tagged. The bill form's copy branch needs
        // both invokeOper set to copy and a non-null parentBillId.
        if (isCopy != null && isCopy) {
            e.getParameter().setCustomParam(INVOKEOPER, "copy");
            e.getParameter().setCustomParam(PARENTID, selKey);
        }
    }
}
