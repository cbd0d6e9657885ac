/*
 * Runs the audit, submit and unsubmit operations for budget bills whose source type is
 * BudgetSourceTypeEnum.IN. On audit, each bill becomes the single valid IN budget of its project
 * and year: earlier valid ones are switched off, and ProjectBudgetGenerateHelper fills two shared
 * lists of project budget items that are saved after the loop. On submit and unsubmit of a version
 * 1.0 budget at stage PREINSTALL_2, the project's feasibility-study stage status is set or cleared
 * through StageStatusHelper. A validator reports any bill that has no project.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.MajorTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;

public class InBudgetOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded onto the data entities handed to beginOperationTransaction;
        // project, year, version and budgetstage are read there, so dropping any of them would
        // leave those reads without data.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("isvalid");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("budgetstage");
        e.getFieldKeys().add("year");

        // The tree entry and its columns are not read in this class; they are loaded because the
        // whole audited bill is passed to ProjectBudgetGenerateHelper.generateProjectBudget.
        e.getFieldKeys().add("treeentryentity");

        e.getFieldKeys().add("treeentryentity.budgetamount");
        e.getFieldKeys().add("treeentryentity.budgetitem");
        e.getFieldKeys().add("treeentryentity.budgetitemname");
        e.getFieldKeys().add("treeentryentity.descriptionentry");
        e.getFieldKeys().add("treeentryentity.isGroupNode");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.projectbudgetitem");
        e.getFieldKeys().add("treeentryentity.siamount");
        e.getFieldKeys().add("treeentryentity.viamount");
        e.getFieldKeys().add("treeentryentity.vichangeamount");
        e.getFieldKeys().add("treeentryentity.seq");
    }

    //审核时 将预算数据 换算成 项目预算；提交/撤销提交时 更新项目阶段状态
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Operation keys other than audit, submit and unsubmit match no case, so the transaction
        // step does nothing for them.
        switch (operationKey) {
            case "audit": {
                // Changes are collected across all bills and saved in batches after the loop, so
                // the loop itself writes nothing.
                ArrayList<DynamicObject> updateObjs = new ArrayList<>();
                ArrayList<DynamicObject> auditObjs = new ArrayList<>();
                ArrayList<DynamicObject> updateProjectItems = new ArrayList<>();
                ArrayList<DynamicObject> addProjectItems = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {
                    // Depends on the project being set, which the validator added in
                    // onAddValidators checks for each bill.
                    QFilter projFilter = new QFilter("project", "=", obj.getDynamicObject("project").getPkValue());
                    QFilter isValid = new QFilter("isvalid", "=", "1");
                    QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
                    QFilter yearValid = new QFilter("year", "=", obj.getDate("year"));
                    // Finds the budgets that are currently valid for the same project and year
                    // with source type IN. Each of them is switched off, so only the bill being
                    // audited stays valid.
                    DynamicObject[] validObjs = BusinessDataServiceHelper.load("pmas_budget", "id,billno,isvalid", new QFilter[]{projFilter, isValid, sourceTypeFilter, yearValid});
                    if (validObjs.length > 0) {
                        for (DynamicObject budget : validObjs) {
                            budget.set("isvalid", "0");
                            updateObjs.add(budget);
                        }
                    }
                    // Marking the bill valid in memory is not saved until the auditObjs update
                    // below.
                    obj.set("isvalid", "1");
                    auditObjs.add(obj);
                    //审核后 生成 项目预算
                    ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.IN.getValue());

                }
                // The superseded budgets are saved before the audited bills. If an audited bill
                // was itself loaded above and set to 0, its own later save writes 1 again, so it
                // ends valid.
                if (updateObjs.size() > 0) {
                    SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[updateObjs.size()]));
                }
                if (auditObjs.size() > 0) {
                    SaveServiceHelper.update(auditObjs.toArray(new DynamicObject[auditObjs.size()]));
                }
                // The entity type of the first item is used for the whole array, so every item in
                // each list must share that type.
                if (updateProjectItems.size() > 0) {
                    SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[updateProjectItems.size()]));
                }
                if (addProjectItems.size() > 0) {
                    SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[addProjectItems.size()]));
                }
                break;
            }
            //若是编制立项阶段 的预算  状态变更为 审批中
            case "submit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal version = obj.getBigDecimal("version");
                    DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
                    DynamicObject project = obj.getDynamicObject("project");
                    // Version is compared with compareTo, so 1, 1.0 and 1.00 all match, while 2.0
                    // does not. Only the first version of a budget at the PREINSTALL_2 stage
                    // changes the project stage.
                    if (budgetStage != null &&
                            BigDecimal.valueOf(1.0).compareTo(version) == 0 &&
                            StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                        // Puts the project's feasibility-study stage into the APPROVAL_IN status.
                        StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, ProjectStatusEnum.APPROVAL_IN);
                    }
                }
                break;
            case "unsubmit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal version = obj.getBigDecimal("version");
                    DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
                    DynamicObject project = obj.getDynamicObject("project");
                    if (budgetStage != null &&
                            BigDecimal.valueOf(1.0).compareTo(version) == 0 &&
                            StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                        // Becomes true once any feasibility-study task of the project has a task
                        // report in CHECKED or UNCHECKED status. In that case the stage status set
                        // at submit is kept.
                        boolean exist = false;
                        QFilter filter1 = new QFilter("project", "=", project.getPkValue());
                        // Loads every task of the project; only majortype is read below.
                        DynamicObject[] proTask = BusinessDataServiceHelper.load("pmpm_task", "assigner,projectstatus,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson, responsibledept, cooperationperson, cooperationdept, comment, realendtime, resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus, percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,billstatus,meettask", new QFilter[]{filter1});
                        if (proTask != null && proTask.length > 0) {
                            for (DynamicObject task : proTask) {
                                DynamicObject majorType = task.getDynamicObject("majortype");
                                // Only tasks whose major type number equals FEASIBILITYSTUDY_S are
                                // checked for reports.
                                if (StringUtils.equals(majorType.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                                    // The or makes filter3 mean status CHECKED or UNCHECKED, and
                                    // the filter array joins it with filter4 by AND. A report in
                                    // either status for this task counts as existing.
                                    QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                                    filter3.or(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
                                    QFilter filter4 = new QFilter("task", "=", task.getPkValue());
                                    DynamicObject[] taskReport = BusinessDataServiceHelper.load("pmpm_taskreport", "id,billno,billstatus,persontype,creator,modifier,auditor,auditdate,modifytime,createtime,chengguoentity.id,chengguoentity.attachmentfield,chengguoentity.resultname,chengguoentity.desc,chengguoentity.force,chengguoentity.resultid,chengguoentity.frequency,iscomplete,completetime,tips,reportdesc,huibaojlentity.id,huibaojlentity.completeprocess,huibaojlentity.resultdate,huibaojlentity.reportperson,huibaojlentity.completedesc,huibaojlentity.taskreport,huibaojlentity.historytask,huibaojlentity.resultstatus,task,percent,huibaoperson",
                                            new QFilter[]{filter3, filter4});
                                    if (taskReport != null && taskReport.length > 0) {
                                        exist = true;
                                        // Leaves only the task loop once a report is found,
                                        // because one report is enough to keep the status.
                                        break;
                                    }

                                }
                            }
                        }
                        if (!exist) {
                            // Passes null as the status for the feasibility-study stage, undoing
                            // the submit change only when no such report was found.
                            StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, null);
                        }

                    }
                }
                break;
        }
    }

    //校验 项目必填
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator adds one error per bill with an empty project, using the
        // localized message key InBudgetOp_1.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendDataEntity : dataEntities) {
                    final DynamicObject dataEntity = extendDataEntity.getDataEntity();
                    DynamicObject project = dataEntity.getDynamicObject("project");
                    if (project == null) {
                        this.addErrorMessage(extendDataEntity, ResManager.loadKDString("请选择项目。", "InBudgetOp_1", "pmgt-pmas-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
