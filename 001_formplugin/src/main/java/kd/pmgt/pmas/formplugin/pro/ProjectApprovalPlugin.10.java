/*
 * Handles the confirmation dialogs of a project approval bill. confirmCallBack routes each
 * message-box result, by its callback id, to one of several actions: budget template imports,
 * deleting rows from the budgetout and budgetin tree entries, importing budget items for the
 * bill's kind, attachment cleanup, closing the bill, or switching the linked approval apply.
 * Confirming a new apply copies its head fields, amounts and fund-source rows onto this bill, then
 * asks separately whether to copy its attachments. Declining restores the previous apply id kept
 * in the page cache. The attachment copy needs a real bill key, so one is generated when the bill
 * has none yet. A separate helper sets which control-tab fields are visible and which period date
 * mask applies, based on the split type and the budget control mode.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;

/**
 * Form plugin for the project approval bill; every dialog that should reach the switch below must
 * be opened with a callback id that matches one of its string cases exactly.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener,
        HyperLinkClickListener {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base plugin handles the event first; ids not matched below fall through to the empty
        // default, so the base class's own callbacks are unaffected.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            // Only a Yes answer imports a template; the outgoing and incoming cases differ only in
            // the source-type value and the close-callback id handed to the helper.
            case "callback_importfromtpl_out":
                if (MessageBoxResult.Yes.equals(result)) {
                    BudgetEntryOperateHelper.importTemplate(this, BudgetSourceTypeEnum.OUT.getValue(), "close_callback_from_tpl_out");
                }
                break;
            case "callback_importfromtpl_in":
                if (MessageBoxResult.Yes.equals(result)) {
                    BudgetEntryOperateHelper.importTemplate(this, BudgetSourceTypeEnum.IN.getValue(), "close_callback_from_tpl_in");
                }
                break;
            case "callback_delete_budget_out_row":
                if (MessageBoxResult.Yes.equals(result)) {
                    TreeEntryGrid treeEntryGrid = this.getControl("budgetout");
                    int[] selectRows = treeEntryGrid.getSelectRows();
                    // The selected rows are widened to every descendant row index, so deleting a
                    // parent never leaves its children behind in the tree entry.
                    Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows, this.getModel().getEntryEntity("budgetout"));
                    // Parents are collected from the original row positions before anything is
                    // deleted, because the row indexes shift once rows are removed.
                    Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(this.getView().getModel(), selectRows, "budgetout");
                    ((IEntryOperate) this.getModel()).deleteEntryRows("budgetout", allChildRowIndex.stream().mapToInt(Integer::intValue).toArray());
                    // The model cache is refreshed after the deletion, so the helper calls below
                    // see the entry without the removed rows.
                    this.getModel().updateCache();
                    // Each remaining parent's amount is recomputed from its children, the amount
                    // cells are enabled or locked, and the column total is written to the
                    // outamount header field with its editability set.
                    BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet, "budgetout", "bdoutamount");
                    BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", this.getView());


                    BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "bdoutamount");
                    BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "outamount");
                    BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "outamount");
                }
                break;
            case "callback_delete_budget_in_row":
                if (MessageBoxResult.Yes.equals(result)) {
                    TreeEntryGrid treeEntryGrid = this.getControl("budgetin");
                    int[] selectRows = treeEntryGrid.getSelectRows();
                    Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows, this.getModel().getEntryEntity("budgetin"));
                    Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(this.getView().getModel(), selectRows, "budgetin");
                    ((IEntryOperate) this.getModel()).deleteEntryRows("budgetin", allChildRowIndex.stream().mapToInt(Integer::intValue).toArray());
                    this.getModel().updateCache();
                    // Same sequence as the outgoing branch, run on budgetin with bdinamount, and
                    // the total goes into inamount.
                    BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet, "budgetin", "bdinamount");
                    BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", this.getView());


                    BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "bdinamount");
                    BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "inamount");
                    BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "inamount");
                }
                break;
            case "callback_addbudget_in":
                if (MessageBoxResult.Yes.equals(result)) {
                    // The kind currently on the bill is passed on, so budget items are imported
                    // for that kind; the in and out cases differ only in the close-callback id.
                    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
                    importBudgetItemByKind("close_callback_importbudgetitem_in", kind);
                }
                break;
            case "callback_addbudget_out":
                if (MessageBoxResult.Yes.equals(result)) {
                    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
                    importBudgetItemByKind("close_callback_importbudgetitem_out", kind);
                }
                break;
            // This case checks no dialog result, so the cleanup runs whichever button was pressed.
            case "attachCallBack":
                // 附件行的首个附件为空时，清空该行附件及附件模板
                DynamicObject bill = this.getModel().getDataEntity();
                DynamicObjectCollection attachTypeEntry = bill.getDynamicObjectCollection("attachtypeentry");
                if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
                    attachTypeEntry.forEach(attachType -> {
                        DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
                        // A row whose first attachment has no file base data counts as empty. All
                        // of its attachments and its attachtem template are cleared, including any
                        // later entries in that row.
                        if (attachments.size() > 0 && attachments.get(0).getDynamicObject("fbasedataid") == null) {
                            attachments.clear();
                            attachType.set("attachtem", null);
                        }
                    });
                }
                // The attachment grid is redrawn even when the entry is null or empty.
                this.getView().updateView("attachtypeentry");
                break;
            case "close_callback_bill_exit":
                if(MessageBoxResult.Yes.equals(result)) {
                    // The bill is marked unchanged before close is invoked, so the close does not
                    // stop again on unsaved-change checks after the user has already chosen to
                    // exit.
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("close");
                }
                break;
            case "changeApply":
                changeApplyConfirmCallBack(result);
                break;
            case "syncApplyAttachment":
                // 同步立项申请单附件提示信息回调
                syncApplyAttachmentConfirmCallBack(result);
                break;
            default:
        }
    }

    /**
     * 同步立项申请单附件提示信息回调
     * @param result 消息框结果
     */
    private void syncApplyAttachmentConfirmCallBack(MessageBoxResult result) {
        // Any answer other than Yes leaves the bill's attachments untouched.
        if (MessageBoxResult.Yes.equals(result)) {
            // The apply is read from the field as it stands now, after the switch was confirmed.
            DynamicObject approvalApply = (DynamicObject) this.getModel().getValue("approvalapply");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // A bill that has not been saved yet still has primary key 0. It gets a generated id
            // here, so the attachment removal and copy have a real key to attach files to.
            if (this.getModel().getDataEntity().getPkValue().equals(0L)) {
                dataEntity.set("id", ORM.create().genLongId("pmas_pro_approval"));
            }
            // 先清空附件
            AttachmentServiceHelper.remove("pmas_pro_approval", dataEntity.getPkValue());
            // 拷贝将立项申请单的附件
            FileAttachmentHelper.copyFileFromAToB("pmas_approval_apply", approvalApply.getPkValue(), "attachmentpanel",
                    "pmas_pro_approval", dataEntity.getPkValue(), "attachmentpanel", this.getView());
            // 更新视图
            this.getView().updateView("attachmentpanel");
        }
    }

    /**
     * 改变立项申请回调
     *
     * @param result 消息框结果
     */
    private void changeApplyConfirmCallBack(MessageBoxResult result) {
        // Yes copies the newly chosen apply onto the bill and then raises a second prompt about
        // attachments; any other answer undoes the selection.
        if (MessageBoxResult.Yes.equals(result)) {
            // 直接触发一下数据同步
            syncApplyToApproval();
            // 同步立项申请单附件提示信息
            showSyncApplyAttachmentTips();
        } else {
            // 还原之前的值
            Long oldApprovalApplyId = Long.parseLong(this.getPageCache().get("oldApprovalApplyCache"));
            // The restore runs between beginInit and endInit, so writing the cached id back is
            // applied as initialization, without the field-change handling that a normal setValue
            // triggers.
            this.getModel().beginInit();
            this.getModel().setValue("approvalapply", oldApprovalApplyId);
            this.getModel().endInit();
            // The field is redrawn so the restored apply is shown on the form.
            this.getView().updateView("approvalapply");
        }
    }

    /**
     * 同步立项申请到立项
     */
    private void syncApplyToApproval() {
        DynamicObject approvalApply = (DynamicObject) this.getModel().getValue("approvalapply");
        // With no linked apply, nothing on the bill changes.
        if (approvalApply == null) {
            return;
        }
        QFilter idFilter = new QFilter("id", "=", approvalApply.getPkValue());
        String headFields = String.join(",", "billno", "billname", "projectapplydate", "planbegindate", "planenddate", "investdirection",
                "investkind", "industrykind", "industry", "proregion", "proadmindivision", "proaddress", "proleader", "leaderconttype",
                "isplanpro", "iscopypro", "copytype", "isspecialpro", "isprovincialpro", "purpose", "projectcurrency", "projectorg", "implementorg",
                "totalamount", "annualamount", "proproposal", "createtime", "parentpro");
        // The apply is re-queried by id for only the listed head fields, replacing the referenced
        // object. All values below are read from this query row.
        approvalApply = QueryServiceHelper.queryOne("pmas_approval_apply", headFields, idFilter.toArray());
        // Fields with the same name are copied straight across; the renamed ones follow below.
        this.getModel().setValue("billno", approvalApply.get("billno"));
        this.getModel().setValue("billname", approvalApply.get("billname"));
        this.getModel().setValue("projectapplydate", approvalApply.get("projectapplydate"));
        this.getModel().setValue("planbegindate", approvalApply.get("planbegindate"));
        this.getModel().setValue("planenddate", approvalApply.get("planenddate"));
        this.getModel().setValue("investdirection", approvalApply.get("investdirection"));
        this.getModel().setValue("investkind", approvalApply.get("investkind"));
        this.getModel().setValue("industrykind", approvalApply.get("industrykind"));
        this.getModel().setValue("industry", approvalApply.get("industry"));
        // Several apply fields land in differently named bill fields: proregion goes to
        // projectarea, projectcurrency to currencyfield, projectorg to syscreateorg and
        // implementorg to department.
        this.getModel().setValue("projectarea", approvalApply.get("proregion"));
        this.getModel().setValue("proadmindivision", approvalApply.get("proadmindivision"));
        this.getModel().setValue("proaddress", approvalApply.get("proaddress"));
        // An unset leader reads as 0 and is written as null, so the reference is cleared instead
        // of pointing at id 0.
        this.getModel().setValue("proleader", approvalApply.getLong("proleader") != 0 ? approvalApply.getLong("proleader") : null);
        this.getModel().setValue("leaderconttype", approvalApply.get("leaderconttype"));
        this.getModel().setValue("isplanpro", approvalApply.get("isplanpro"));
        this.getModel().setValue("iscopypro", approvalApply.get("iscopypro"));
        this.getModel().setValue("copytype", approvalApply.get("copytype"));
        this.getModel().setValue("isspecialpro", approvalApply.get("isspecialpro"));
        this.getModel().setValue("isprovincialpro", approvalApply.get("isprovincialpro"));
        this.getModel().setValue("purpose", approvalApply.get("purpose"));
        this.getModel().setValue("currencyfield", approvalApply.get("projectcurrency"));
        this.getModel().setValue("syscreateorg", approvalApply.get("projectorg"));
        this.getModel().setValue("department", approvalApply.get("implementorg"));
        this.getModel().setValue("proproposal", approvalApply.get("proproposal"));
        // 设置上级项目，如果上级项目为0则置为null
        Object parentproObj = approvalApply.get("parentpro");
        // A null parent leaves parentpro unchanged, 0 clears it, and any other id is set.
        if (parentproObj != null) {
            Long parentProId = (Long) parentproObj == 0L ? null : (Long) parentproObj;
            this.getModel().setValue("parentpro", parentProId);
        }
        // 设置项目总预算，年度投资预算
        BigDecimal totalAmt = (BigDecimal) approvalApply.get("totalamount");
        BigDecimal annualAmt = (BigDecimal) approvalApply.get("annualamount");
        // applysumamount and applyyearamount always keep the apply's figures, while the budget
        // fields set later may take the proposal's figures instead.
        this.getModel().setValue("applysumamount", totalAmt);
        this.getModel().setValue("applyyearamount", annualAmt);
        //查询项目建议书，如果审批时间在申请单创建之后，投资金额取建议书的值
        Object proposalObj = approvalApply.get("proproposal");
        if(proposalObj != null) {
            Long proposalId = Long.parseLong(proposalObj.toString());
            // The proposal is loaded only if that record exists, so a proposal id with no record
            // falls back to the apply's amounts.
            if(QueryServiceHelper.exists("pmim_projectproposal", proposalId)) {
                DynamicObject proposal = BusinessDataServiceHelper.loadSingle(proposalId, "pmim_projectproposal");
                Date approvalTime = proposal.getDate("approvaltime");
                Date applyCreateTime = approvalApply.getDate("createtime");
                // Example: the apply has total 100 and annual 40, and the proposal was approved
                // after the apply was created, with 120 and 50. projcetbugamt becomes 120 and
                // proyearbudgetamt 50, while applysumamount stays 100. A proposal with no approval
                // time, or one approved before the apply was created, leaves 100 and 40.
                if(approvalTime != null && approvalTime.after(applyCreateTime)) {
                    totalAmt = proposal.getBigDecimal("proinvestbudappamt");
                    annualAmt = proposal.getBigDecimal("yearbugapprovalamt");
                }
            }
        }
        this.getModel().setValue("projcetbugamt", totalAmt);
        this.getModel().setValue("proyearbudgetamt", annualAmt);
        // 设置资金来源
        String fundSourceFields = String.join(",", "sourceentry.id", "sourceentry.entryfundresource", "sourceentry.entrycaptialform", "sourceentry.entrytotalamount",
                "sourceentry.entryannualamt", "sourceentry.entryscale", "sourceentry.entrycurrency", "sourceentry.entryremark");
        // Querying entry fields returns one flat row per apply entry row. Rows whose entry id is 0
        // carry no fund-source entry, and the filter drops them.
        DynamicObjectCollection fundSourceEntries = QueryServiceHelper.query("pmas_approval_apply", fundSourceFields, idFilter.toArray());
        List<DynamicObject> fundSources = fundSourceEntries.stream().filter(fundSource -> Long.parseLong(fundSource.get("sourceentry.id").toString()) != 0).collect(Collectors.toList());
        // Existing fund-source rows are always cleared first, so an apply with no sources leaves
        // the entry empty.
        this.getModel().deleteEntryData("fundsourceentry");
        if (fundSources.size() > 0) {
            // One blank row is created per kept source, and rows 0 to size minus one are then
            // filled by index.
            this.getModel().batchCreateNewEntryRow("fundsourceentry", fundSources.size());
            for (int index = 0; index < fundSources.size(); index++) {
                DynamicObject fundSource = fundSourceEntries.get(index);
                this.getModel().setValue("sourcetype", fundSource.get("sourceentry.entryfundresource"), index);
                this.getModel().setValue("formofinvest", fundSource.get("sourceentry.entrycaptialform"), index);
                this.getModel().setValue("sumamount", fundSource.get("sourceentry.entrytotalamount"), index);
                this.getModel().setValue("amount", fundSource.get("sourceentry.entryannualamt"), index);
                this.getModel().setValue("currency", fundSource.get("sourceentry.entrycurrency"), index);
                this.getModel().setValue("funddescription", fundSource.get("sourceentry.entryremark"), index);
            }
            this.getView().updateView("fundsourceentry");
            // The two budget amounts are locked only when fund sources were copied; otherwise
            // their editability is left as it was.
            this.getView().setEnable(false, "projcetbugamt", "proyearbudgetamt");
        }
    }

    /**
     * 设置拆分管控，管控分组页签字段的可见性
     */
    private void setControlInfoEntryVisible() {
        // All three split types show the same control-tab columns, with three differences:
        // ctrloutitemname shows only for budget-amount split, summarybudget only for sum split,
        // and the period mask is yearly for total-amount split but monthly for the other two. Any
        // other split type changes nothing.
        String splitType = (String) this.getModel().getValue("splittype");
        if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
            this.getView().setVisible(true, "ctrloutitem");
            this.getView().setVisible(false, "ctrloutitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "undertakeamt");
            this.getView().setVisible(true, "undertakeratio");
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(false, "summarybudget");
            this.setDateMask("YYYY");
        } else if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType)) {
            this.getView().setVisible(true, "ctrloutitem");
            this.getView().setVisible(true, "ctrloutitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "undertakeamt");
            this.getView().setVisible(true, "undertakeratio");
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(false, "summarybudget");
            this.setDateMask("YYYY-MM");
        } else if (SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
            this.getView().setVisible(true, "ctrloutitem");
            this.getView().setVisible(false, "ctrloutitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "undertakeamt");
            this.getView().setVisible(true, "undertakeratio");
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(true, "summarybudget");
            this.setDateMask("YYYY-MM");
        }
        // entryproname is shown for control-and-adjust, hidden for control-and-occupy, and left as
        // it is for any other mode.
        String budgetControlMode = (String) this.getModel().getValue("budgetcontrolmode");
        if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(budgetControlMode)) {
            this.getView().setVisible(true, "entryproname");
        } else if (BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue().equals(budgetControlMode)) {
            this.getView().setVisible(false, "entryproname");
        }
    }

}
