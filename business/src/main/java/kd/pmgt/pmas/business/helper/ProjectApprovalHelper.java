// Business core of the project approval (pmas_pro_approval): stage-status records, the master-data project, the current team, the budget record and its occupation, the reports and the downstream bills.
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.standin.op.ConvertService;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * Static steps of the approval operations. saveSysProAuto and updateDownFlowBill share an
 * ApproveContext, so the master-data project loaded or made in one step is reused by the next.
 * Most methods read fields of the approval object they are given and save related rows through the
 * service helpers.
 */
public class ProjectApprovalHelper {

    /**
     * Used only when a budget service call fails with something other than KDBizException, just
     * before it is wrapped and rethrown.
     */
    private static final Log LOG = LogFactory.getLog(ProjectApprovalHelper.class);

    private static final String PRO_APPROVAL = "pmas_pro_approval";

    private static final String SYS_PROJECT = "bd_project";

    private static final String PRO_STATUS = "pmas_prostatus";

    private static final String PROJECT_STATUS = "bd_projectstatus";

    private static final String PROJECT_STAGE = "pmbs_projectstage";

    /**
     * Budget records are tied to an approval by relatebillid, which holds the approval key as
     * text.
     */
    private static final String BUDGET_RECORD = "pmco_budgetrecord";

    /**
     * The internal and external current-team tables hold one row per member and project.
     * synProjLeader rebuilds them and deleteRelateBizExclude clears them.
     */
    private static final String NOW_TEAM = "pmas_nowteam";

    private static final String OUT_NOW_TEAM = "pmas_outnowteam";

    private static final String TEAM = "pmas_team";

    private static final String FUND_SOURCE = "pmas_projfundsource";

    private static final String OBJECTIVE = "pmas_projectobjective";

    private static final String PROPOSAL = "pmim_projectproposal";

    private static final String BUDGET_BASE = "pmim_budgetbase";

    private static final String PRO_APP_AUDIT = "pmas_pro_app_audit";

    private static final String PROJ_AUDIT = "pmas_proj_audit";

    /** Primary key of the project-leader role (perm_role), the default role of a person in charge. */
    private static final String PROJ_LEADER_ROLE_ID = "05KG88CICWSH";

    /** bizstatus of a project proposal that a project approval has taken up. */
    private static final String PROPOSAL_APPROVED = "approval";

    /** Business bills of a project that only a person makes (the system never generates them): entity, project field. */
    private static final String[][] MANUAL_BIZ_ENTITIES = {{"pmas_budget", "project"},
        {"pmas_approval_amtmodify", "project"}, {"pmas_pro_approvaladjust", "pro"}, {"pmas_projectprogramme", "project"},
        {"pmas_projectsupervision", "project"}, {"pmas_addtmemberbill", "project"}};

    /** Business bills of a project that the approval's audit generates (issys) or a person makes. */
    private static final String[] SYS_BIZ_ENTITIES = {TEAM, FUND_SOURCE, OBJECTIVE};

    /**
     * Only static methods; no instances.
     */
    private ProjectApprovalHelper() {
    }

    // ---------------------------------------------------------------- stage status records

    /**
     * Writes the proposal-stage status record (pmas_prostatus) of the approval: its project and the
     * approval's project status (in approval when it has none yet). One record per approval and stage.
     */
    public static void setProStatus(DynamicObject approval) {
        // The approval's own project status wins; APPROVAL_IN is only the fallback for an approval
        // without one.
        DynamicObject status = approval.getDynamicObject("prostatus");
        if (status == null) {
            status = loadById(PROJECT_STATUS, ProjectStatusEnum.APPROVAL_IN.getId());
        }
        // writeProStatus always writes the proposal stage, so this method and updateDownFlowBill
        // update the same record of the approval.
        writeProStatus(approval, approval.getDynamicObject("pro"), status);
    }

    /**
     * Removes the status records of the approval.
     */
    public static void deleteProStatus(DynamicObject approval) {
        // Removes the records of every stage of the approval, not only the proposal stage.
        DeleteServiceHelper.delete(PRO_STATUS, new QFilter[] {new QFilter("proapproval", "=", approval.getPkValue())});
    }

    /**
     * The status record of the approval for the stage and status numbers, or null.
     */
    public static DynamicObject getProStatus(Object approvalPk, String stageNumber, String statusNumber) {
        // When toId gives no id, the method returns null without querying.
        Long id = ProjectAuditHelper.toId(approvalPk);
        if (id == null) {
            return null;
        }
        // Stage and status are matched by their numbers through dotted paths, so a record is found
        // only when both numbers match.
        return BusinessDataServiceHelper.loadSingle(PRO_STATUS,
            "project, projectstage, projectstatus, remarks, stagename, proapproval",
            new QFilter[] {new QFilter("proapproval", "=", id), new QFilter("projectstage.number", "=", stageNumber),
                new QFilter("projectstatus.number", "=", statusNumber)});
    }

    private static void writeProStatus(DynamicObject approval, DynamicObject project, DynamicObject status) {
        // If the proposal stage is missing from pmbs_projectstage, the method throws rather than
        // write a record with no stage.
        DynamicObject stage = loadById(PROJECT_STAGE, ProjectStageEnum.PROPOSALSTAGE_S.getId());
        if (stage == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("项目阶段“%s”不存在。",
                "ProjectApprovalHelper_1", "pmgt-pmas-business"), ProjectStageEnum.PROPOSALSTAGE_S.getValue()));
        }
        // Looks up the record of this approval and stage, so repeated calls update one record
        // instead of adding more. The keys are set only when the record is new.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(PRO_STATUS, new QFilter[] {
            new QFilter("proapproval", "=", approval.getPkValue()), new QFilter("projectstage", "=", stage.getPkValue())});
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(PRO_STATUS);
            record.set("proapproval", approval);
            record.set("projectstage", stage);
        }
        // A null project leaves whatever project an existing record already had.
        if (project != null) {
            record.set("project", project);
        }
        record.set("projectstatus", status);
        record.set("stagename", stage.getString("name"));
        // remarks repeats the status name, and is empty when no status row was found.
        record.set("remarks", status == null ? "" : status.getString("name"));
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    // ---------------------------------------------------------------- master-data project

    /**
     * Saves the master-data project of the approval. Without one, a bd_project is made from the approval
     * by the host's convert service with the approval's convert rule (its convert plug-ins run), then
     * saved and set as the approval's project; otherwise the project takes the approval's data again.
     */
    public static void saveSysProAuto(DynamicObject approval, ApproveContext context) {
        // The project comes from the context first, then from the approval's pro loaded in full.
        // Only when both are missing is a new one converted from the approval.
        DynamicObject project = context == null ? null : context.getSysPro();
        if (project == null && approval.getDynamicObject("pro") != null) {
            project = BusinessDataServiceHelper.loadSingle(approval.getDynamicObject("pro").getPkValue(), SYS_PROJECT);
        }
        if (project == null) {
            // One approval in, one project out; index 0 is that project, which fillNewProject then
            // completes.
            project = ConvertService.convert(PRO_APPROVAL, SYS_PROJECT, new DynamicObject[] {approval}, false)[0];
            fillNewProject(project, approval);
        } else {
            updateProject(project, approval);
        }
        // After the save the project is loaded again, so the approval and the context hold the
        // stored row with its key.
        SaveServiceHelper.save(new DynamicObject[] {project});
        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), SYS_PROJECT);
        approval.set("pro", project);
        if (context != null) {
            context.setSysPro(project);
            // If the context holds a different approval object, that object is given the project
            // too, so later steps reading either object see it.
            if (context.getApprovePro() != null && context.getApprovePro() != approval) {
                context.getApprovePro().set("pro", project);
            }
        }
    }

    // What the convert rule cannot give a new project: its state, orgs left empty, the full name.
    private static void fillNewProject(DynamicObject project, DynamicObject approval) {
        // A new project starts as checked and enabled.
        project.set("status", StatusEnum.CHECKED.getValue());
        project.set("enable", DefaultEnum.YES.getValue());
        DynamicObject org = approval.getDynamicObject("org");
        // createorg prefers syscreateorg and falls back to the approval's org. org and useorg are
        // then copied from createorg, so createorg must be filled before them.
        if (project.getDynamicObject("createorg") == null) {
            project.set("createorg", approval.getDynamicObject("syscreateorg") != null
                ? approval.getDynamicObject("syscreateorg") : org);
        }
        if (project.getDynamicObject("pmascreateorg") == null) {
            project.set("pmascreateorg", org);
        }
        if (project.getDynamicObject("org") == null) {
            project.set("org", project.getDynamicObject("createorg"));
        }
        if (project.getDynamicObject("useorg") == null) {
            project.set("useorg", project.getDynamicObject("createorg"));
        }
        // Only a converted project with no status gets APPROVAL_IN.
        if (project.getDynamicObject("prostatus") == null) {
            project.set("prostatus", loadById(PROJECT_STATUS, ProjectStatusEnum.APPROVAL_IN.getId()));
        }
        // The full name is always rebuilt from the approval, whatever the conversion gave.
        project.set("fullname", fullName(approval));
    }

    // An existing project takes the approval's name, parent, plan, address, department and status.
    private static void updateProject(DynamicObject project, DynamicObject approval) {
        // Name, parent, plan dates, address and department are overwritten even when the
        // approval's value is null. kind and prostatus replace the project's values only when
        // present.
        project.set("name", approval.get("billname"));
        project.set("fullname", fullName(approval));
        project.set("parent", approval.getDynamicObject("parentpro"));
        project.set("planbegindate", approval.get("planbegindate"));
        project.set("planenddate", approval.get("planenddate"));
        project.set("proaddress", approval.get("proaddress"));
        project.set("department", approval.getDynamicObject("department"));
        if (approval.getDynamicObject("kind") != null) {
            project.set("group", approval.getDynamicObject("kind"));
        }
        if (approval.getDynamicObject("prostatus") != null) {
            project.set("prostatus", approval.getDynamicObject("prostatus"));
        }
    }

    // parent full name + "." + name, or the name alone.
    private static String fullName(DynamicObject approval) {
        // Example: billname "Pump" with a parent whose fullname is "Site.Area" gives
        // "Site.Area.Pump". A parent with no fullname uses its name, and no parent gives "Pump".
        String name = text(approval, "billname");
        DynamicObject parent = approval.getDynamicObject("parentpro");
        if (parent != null) {
            // The parent is loaded in full because the reference on the approval may not carry
            // fullname.
            parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), SYS_PROJECT);
            String parentName = text(parent, "fullname");
            if (StringUtils.isEmpty(parentName)) {
                parentName = text(parent, "name");
            }
            return parentName + "." + name;
        }
        return name;
    }

    // ---------------------------------------------------------------- related business

    /**
     * Blocks the reverse of an approval when the project has business that the system did not
     * generate (bills made by hand): throws KDBizException naming the first one.
     */
    public static void checkOccurUnSysBiz(DynamicObject project) {
        // No project means there is nothing to check.
        if (project == null) {
            return;
        }
        // projectFilter is used only for the generated-bill entities. The hand-made list carries
        // its own field name because one of them links by pro.
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // For hand-made entities any bill at all blocks the reverse; the first bill found is named
        // in the exception.
        for (String[] entity : MANUAL_BIZ_ENTITIES) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity[0], "id,billno",
                new QFilter[] {new QFilter(entity[1], "=", project.getPkValue())});
            if (bills.length > 0) {
                throw unSysBiz(project, entity[0], bills[0]);
            }
        }
        // For these entities only a bill whose issys is not true blocks; generated bills are
        // deleted later by deleteRelateBizExclude.
        for (String entity : SYS_BIZ_ENTITIES) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billno,issys", new QFilter[] {projectFilter});
            for (DynamicObject bill : bills) {
                if (!isSys(bill.get("issys"))) {
                    throw unSysBiz(project, entity, bill);
                }
            }
        }
    }

    private static KDBizException unSysBiz(DynamicObject project, String entity, DynamicObject bill) {
        // Uses the entity's display name, or the entity key when that is missing or empty.
        LocaleString displayName = EntityMetadataCache.getDataEntityType(entity).getDisplayName();
        String entityName = displayName == null || StringUtils.isEmpty(displayName.getLocaleValue()) ? entity
            : displayName.getLocaleValue();
        return new KDBizException(String.format(ResManager.loadKDString(
            "项目“%1$s”已发生未由系统生成的业务“%2$s”（%3$s），请先删除相关单据。", "ProjectApprovalHelper_2",
            "pmgt-pmas-business"), text(project, "name"), entityName, bill.getString("billno")));
    }

    /**
     * Deletes the business the approval's audit generated for the project (team, current team, fund
     * source, objective; see updateDownFlowBill and synProjLeader); the approval's own status records stay.
     */
    public static void deleteRelateBizExclude(DynamicObject approval, DynamicObject project) {
        // With no project there is nothing to delete.
        if (project == null) {
            return;
        }
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        for (String entity : SYS_BIZ_ENTITIES) {
            // Only generated bills (issys true) are collected and deleted; bills made by hand
            // stay.
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,issys", new QFilter[] {projectFilter});
            List<Object> ids = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (isSys(bill.get("issys"))) {
                    ids.add(bill.getPkValue());
                }
            }
            if (!ids.isEmpty()) {
                DeleteServiceHelper.delete(entity, ids.toArray());
            }
        }
        // Current-team rows have no issys check, so every row of the project goes, however it was
        // made.
        DeleteServiceHelper.delete(NOW_TEAM, new QFilter[] {projectFilter});
        DeleteServiceHelper.delete(OUT_NOW_TEAM, new QFilter[] {projectFilter});
    }

    /**
     * Unaudit of the approval: deletes the generated business of the project and the approval's status records.
     */
    public static void deleteRelateBiz(DynamicObject approval, DynamicObject project) {
        // Deletes the generated business first, then the approval's status records.
        deleteRelateBizExclude(approval, project);
        deleteProStatus(approval);
    }

    /**
     * The approval passed its last approval step: the proposal-stage status becomes "approval
     * succeeded", the budget record becomes the project's valid one (in mode CONTROLANDADJUST the
     * occupation gives way to the budget adjustment), and the downstream bills of the project are
     * made: the first fund source (from fundsourceentry) and the first objective (from purpose).
     */
    public static void updateDownFlowBill(ApproveContext context) {
        // A project missing from the context is loaded from the approval and stored back, so later
        // steps reuse it.
        DynamicObject approval = context.getApprovePro();
        DynamicObject project = context.getSysPro();
        if (project == null && approval.getDynamicObject("pro") != null) {
            project = BusinessDataServiceHelper.loadSingle(approval.getDynamicObject("pro").getPkValue(), SYS_PROJECT);
            context.setSysPro(project);
        }
        // Moves the same proposal-stage record to APPROVAL_SUCC and writes the project onto it.
        writeProStatus(approval, project, loadById(PROJECT_STATUS, ProjectStatusEnum.APPROVAL_SUCC.getId()));
        String mode = approval.getString("budgetcontrolmode");
        // Only CONTROLANDADJUST returns the occupation and calls the adjust interface; in
        // CONTROLANDOCCUPY the occupation stays in place.
        if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(mode)) {
            DynamicObject record = getBudgetRecord(approval);
            if (record != null) {
                BudgetCtrlHelper.returnBudget(record, BUDGET_RECORD, "auditoccupy",
                    logMsg(approval, "audit", "BgControlService.returnBudget", "auditoccupy"));
                BudgetCtrlHelper.invokeAdjustInterface(approval, BudgetCtrlEnum.AUDIT);
            }
        }
        // Runs in every mode; updateBudgetRecordField itself skips NOTCONTROL.
        updateBudgetRecordField(context, approval, "audit");
        // Without a project no fund source or objective is made.
        if (project != null) {
            createFundSource(approval, project);
            createObjective(approval, project);
        }
    }

    // The project's first fund source (version 1, generated) from the approval's fund-source rows.
    private static void createFundSource(DynamicObject approval, DynamicObject project) {
        DynamicObjectCollection fundRows = approval.getDynamicObjectCollection("fundsourceentry");
        // Skips when the approval has no fund rows or the project already has any fund source,
        // generated or not, so a second audit adds no second version 1.
        if (fundRows.isEmpty()
            || QueryServiceHelper.exists(FUND_SOURCE, new QFilter[] {new QFilter("project", "=", project.getPkValue())})) {
            return;
        }
        DynamicObject fundSource = BusinessDataServiceHelper.newDynamicObject(FUND_SOURCE);
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal annual = BigDecimal.ZERO;
        DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection("fundentry");
        // sumamount is the row's total and amount its current part. A first version has no old
        // amount, so diffamount equals amount. Example: rows with sumamount 100 and 50 and amount
        // 30 and 20 give totalamount 150 and curinvestamt 50.
        for (DynamicObject row : fundRows) {
            DynamicObject fundRow = fundEntry.addNew();
            fundRow.set("sourcetype", row.get("sourcetype"));
            fundRow.set("amount", row.get("sumamount"));
            fundRow.set("currententryamt", row.get("amount"));
            fundRow.set("oldamount", BigDecimal.ZERO);
            fundRow.set("diffamount", row.get("amount"));
            fundRow.set("note", row.get("funddescription"));
            fundRow.set("formofinvest", row.get("formofinvest"));
            fundRow.set("investcurrency", row.get("currency"));
            fundRow.set("scale", row.get("scale"));
            // decimal counts a null amount as 0, so an empty cell does not break the sums.
            total = total.add(decimal(row, "sumamount"));
            annual = annual.add(decimal(row, "amount"));
        }
        setGeneratedHead(fundSource, approval, project);
        fundSource.set("projkind", approval.getDynamicObject("kind"));
        fundSource.set("currency", approval.getDynamicObject("currencyfield"));
        fundSource.set("isvalid", Boolean.TRUE);
        fundSource.set("version", BigDecimal.ONE);
        fundSource.set("type", BillTypeEnum.NEW.getValue());
        fundSource.set("totalamount", total);
        fundSource.set("curinvestamt", annual);
        // year is midnight of 1 January of the apply year, or of the current year when there is no
        // apply date.
        fundSource.set("year", firstDayOfYear(approval.getDate("projectapplydate")));
        fundSource.set("billname", String.format(ResManager.loadKDString("%1$s_资金来源_%2$s",
            "ProjectApprovalHelper_3", "pmgt-pmas-business"), text(project, "name"), 1));
        // billno is the project number with the fixed suffix _FUND_1.
        fundSource.set("billno", text(project, "number") + "_FUND_1");
        SaveServiceHelper.save(new DynamicObject[] {fundSource});
    }

    // The project's first objective (version 1, valid, generated) from the approval's purpose.
    private static void createObjective(DynamicObject approval, DynamicObject project) {
        String purpose = approval.getString("purpose");
        // Skips when purpose is empty or the project already has any objective.
        if (StringUtils.isEmpty(purpose)
            || QueryServiceHelper.exists(OBJECTIVE, new QFilter[] {new QFilter("project", "=", project.getPkValue())})) {
            return;
        }
        DynamicObject objective = BusinessDataServiceHelper.newDynamicObject(OBJECTIVE);
        setGeneratedHead(objective, approval, project);
        objective.set("projkind", approval.getDynamicObject("kind"));
        // The generated objective starts as valid.
        objective.set("objstatus", ProjValidEnum.VALID.getValue());
        objective.set("objective", purpose);
        objective.set("version", BigDecimal.ONE);
        objective.set("billname", String.format(ResManager.loadKDString("%1$s_项目目标_%2$s",
            "ProjectApprovalHelper_4", "pmgt-pmas-business"), text(project, "name"), 1));
        objective.set("billno", text(project, "number") + "_GOAL_1");
        SaveServiceHelper.save(new DynamicObject[] {objective});
    }

    // Head of a bill generated on audit: project, orgs, audited by the approval's auditor, issys.
    private static void setGeneratedHead(DynamicObject bill, DynamicObject approval, DynamicObject project) {
        Date now = new Date();
        // The approval's auditor signs the generated bill; the current user is used only when
        // there is no auditor.
        Object user = approval.get("auditor") != null ? approval.get("auditor") : RequestContext.get().getCurrUserId();
        bill.set("project", project);
        bill.set("org", approval.getDynamicObject("org"));
        // createorg falls back to org, as it does for the team in synProjLeader.
        bill.set("createorg", approval.getDynamicObject("createorg") != null ? approval.getDynamicObject("createorg")
            : approval.getDynamicObject("org"));
        bill.set("issys", DefaultEnum.YES.getValue());
        bill.set("billstatus", StatusEnum.CHECKED.getValue());
        bill.set("creator", user);
        bill.set("modifier", user);
        bill.set("auditor", user);
        bill.set("createtime", now);
        bill.set("modifytime", now);
        // auditdate falls back to now when the approval has none.
        bill.set("auditdate", approval.getDate("auditdate") != null ? approval.getDate("auditdate") : now);
    }

    // ---------------------------------------------------------------- proposal and budget data base

    /**
     * The approval takes up its project proposal (bizstatus "approval", approval time) and its budget
     * data base entry (which then names the approval's project).
     */
    public static void syncProjectProposalAndBudgetDataBase(DynamicObject approval) {
        // The proposal is loaded in full before its fields are changed and saved.
        DynamicObject proposal = approval.getDynamicObject("proproposal");
        if (proposal != null) {
            proposal = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), PROPOSAL);
            proposal.set("bizstatus", PROPOSAL_APPROVED);
            proposal.set("approvaltime", approval.getDate("auditdate") != null ? approval.getDate("auditdate") : new Date());
            SaveServiceHelper.save(new DynamicObject[] {proposal});
        }
        // The budget data base is touched only when the approval has both it and a project. Its
        // project list is replaced by that one project.
        DynamicObject budgetBase = approval.getDynamicObject("bugproname");
        DynamicObject project = approval.getDynamicObject("pro");
        if (budgetBase != null && project != null) {
            budgetBase = BusinessDataServiceHelper.loadSingle(budgetBase.getPkValue(), BUDGET_BASE);
            DynamicObjectCollection projects = budgetBase.getDynamicObjectCollection("projectname");
            projects.clear();
            projects.addNew().set("fbasedataid", project);
            SaveServiceHelper.save(new DynamicObject[] {budgetBase});
        }
    }

    /**
     * Reverse of syncProjectProposalAndBudgetDataBase: the proposal and the budget data base entry are free again.
     */
    public static void deleteProjectProposalAndBudgetDataBase(DynamicObject approval) {
        DynamicObject proposal = approval.getDynamicObject("proproposal");
        if (proposal != null) {
            proposal = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), PROPOSAL);
            // bizstatus is cleared only while it still says "approval", so any other status stays.
            // approvaltime is cleared in every case.
            if (PROPOSAL_APPROVED.equals(proposal.getString("bizstatus"))) {
                proposal.set("bizstatus", "");
            }
            proposal.set("approvaltime", null);
            SaveServiceHelper.save(new DynamicObject[] {proposal});
        }
        DynamicObject budgetBase = approval.getDynamicObject("bugproname");
        if (budgetBase != null) {
            budgetBase = BusinessDataServiceHelper.loadSingle(budgetBase.getPkValue(), BUDGET_BASE);
            // The project list of the budget data base is always emptied.
            budgetBase.getDynamicObjectCollection("projectname").clear();
            SaveServiceHelper.save(new DynamicObject[] {budgetBase});
        }
    }

    // ---------------------------------------------------------------- budget record and occupation

    /**
     * Occupies the budget of the approval's budget record (pmco_budgetrecord, relatebillid = approval id)
     * in modes CONTROLANDOCCUPY and CONTROLANDADJUST: on submit, and again on the unaudit of an upper
     * approval (the approval is back to "submitted").
     */
    public static void occupyAmount(DynamicObject approval, String operate) {
        // Modes other than CONTROLANDOCCUPY and CONTROLANDADJUST, and approvals without a budget
        // record, occupy nothing.
        if (!isOccupyMode(approval)) {
            return;
        }
        DynamicObject record = getBudgetRecord(approval);
        if (record == null) {
            return;
        }
        // "unaudit" registers as unauditoccupy; any other operation registers as submitoccupy.
        String registerOp = "unaudit".equals(operate) ? "unauditoccupy" : "submitoccupy";
        try {
            BudgetCtrlHelper.requestBudget(record, BUDGET_RECORD, registerOp, true,
                logMsg(approval, operate, "BgControlService.requestBudget", registerOp));
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns the active occupation of the approval's budget record and clears the record's state
     * (back to temporary, not valid).
     */
    public static void returnOccupyAmtAndClearRecord(DynamicObject approval, String curOperate, String registerOp) {
        if (!isOccupyMode(approval)) {
            return;
        }
        DynamicObject record = getBudgetRecord(approval);
        if (record == null) {
            return;
        }
        try {
            BudgetCtrlHelper.returnBudget(record, BUDGET_RECORD, registerOp,
                logMsg(approval, curOperate, "BgControlService.returnBudget", registerOp));
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(e.getMessage());
        }
        // The record is loaded again after returnBudget, so the state change starts from the
        // stored row.
        record = getBudgetRecord(approval);
        // TEMPSAVE and not valid: the record counts as not in force until a later submit or audit.
        record.set("billstatus", StatusEnum.TEMPSAVE.getValue());
        record.set("isvalid", Boolean.FALSE);
        record.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Brings the approval's budget record in line with the operation: "submit" submitted, "audit" the
     * project's valid record (audit date, year of the apply date, project; the project's other valid
     * records end), anything else ("unsubmit", "unaudit", "auditrefuse") temporary and not valid.
     */
    public static void updateBudgetRecordField(ApproveContext context, DynamicObject approval, String operate) {
        // Only NOTCONTROL skips; every other value, even an empty mode, goes on.
        if (BudgetCtlModeEnum.NOTCONTROL.getValue().equals(approval.getString("budgetcontrolmode"))) {
            return;
        }
        DynamicObject record = getBudgetRecord(approval);
        if (record == null) {
            return;
        }
        Date now = new Date();
        record.set("modifytime", now);
        // submit: waiting for audit and not yet valid.
        if ("submit".equals(operate)) {
            record.set("billstatus", StatusEnum.UNCHECKED.getValue());
            record.set("isvalid", Boolean.FALSE);
        } else if ("audit".equals(operate)) {
            // The project in the context is preferred to the approval's pro.
            DynamicObject project = context != null && context.getSysPro() != null ? context.getSysPro()
                : approval.getDynamicObject("pro");
            record.set("billstatus", StatusEnum.CHECKED.getValue());
            record.set("isvalid", Boolean.TRUE);
            record.set("auditdate", now);
            // year is 1 January of the apply year, the same rule as the generated fund source.
            record.set("year", firstDayOfYear(approval.getDate("projectapplydate")));
            if (project != null) {
                record.set("project", project);
                // Every other valid record of the project is made invalid, with this record
                // excluded by key. After an audit the project has this record as its only valid
                // one. The save runs only when some were found.
                DynamicObject[] validRecords = BusinessDataServiceHelper.load(BUDGET_RECORD, "id,isvalid",
                    new QFilter[] {new QFilter("project", "=", project.getPkValue()), new QFilter("isvalid", "=", Boolean.TRUE),
                        new QFilter("id", "!=", record.getPkValue())});
                for (DynamicObject validRecord : validRecords) {
                    validRecord.set("isvalid", Boolean.FALSE);
                }
                if (validRecords.length > 0) {
                    SaveServiceHelper.save(validRecords);
                }
            }
        } else {
            // Any other operation, known or not, resets the record to temporary and not valid.
            record.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            record.set("isvalid", Boolean.FALSE);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    private static boolean isOccupyMode(DynamicObject approval) {
        String mode = approval.getString("budgetcontrolmode");
        return BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue().equals(mode)
            || BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(mode);
    }

    /**
     * An unsaved approval has no key and so no record. The key is compared as text because
     * relatebillid holds text.
     */
    private static DynamicObject getBudgetRecord(DynamicObject approval) {
        if (approval.getPkValue() == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(BUDGET_RECORD,
            new QFilter[] {new QFilter("relatebillid", "=", approval.getPkValue().toString())});
    }

    /**
     * The log text carries the approval bill number, the operation, the service called and the
     * register operation.
     */
    private static String logMsg(DynamicObject approval, String operate, String service, String registerOp) {
        return String.format("项目立项单“%s”%s操作，调用企业绩效云接口“%s”，操作%s：", approval.getString("billno"), operate,
            service, registerOp);
    }

    // ---------------------------------------------------------------- reports

    /**
     * Approval submitted for ratification: the first-level ratification bill (pmas_pro_app_audit) is
     * made for the approval, saved, and submitted when a workflow is enabled for it.
     */
    public static void proAppApprovalReport(DynamicObject approval) {
        // Only approvals flagged needapproval report for ratification.
        if (!approval.getBoolean("needapproval")) {
            return;
        }
        // While a ratification bill of the approval is not yet audited, no second one is made.
        // Once every earlier one is audited, a new one can be made.
        boolean open = QueryServiceHelper.exists(PRO_APP_AUDIT, new QFilter[] {
            new QFilter("proapp", "=", approval.getPkValue()), new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue())});
        if (open) {
            return;
        }
        // The approval is loaded in full, so reportorg, createorg and billname are present.
        approval = BusinessDataServiceHelper.loadSingle(approval.getPkValue(), PRO_APPROVAL);
        DynamicObject appAudit = BusinessDataServiceHelper.newDynamicObject(PRO_APP_AUDIT);
        Date now = new Date();
        // The bill number comes from the code rule of the current org. Without a rule it is the
        // approval's number, then "LXHZ", then the time as MMddHHmmss.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(PRO_APP_AUDIT, appAudit,
            String.valueOf(RequestContext.get().getOrgId()));
        if (codeRule != null) {
            appAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRule, appAudit));
        } else {
            appAudit.set("billno", approval.getString("billno") + "LXHZ" + new SimpleDateFormat("MMddHHmmss").format(now));
        }
        appAudit.set("billname", String.format(ResManager.loadKDString("%1$s的核准审批%2$s", "ProjectApprovalHelper_5",
            "pmgt-pmas-business"), text(approval, "billname"), new SimpleDateFormat("MMdd").format(now)));
        // The bill goes to the report org, and lastreportorg remembers the approval's own org.
        // lastauditid 0 means there is no earlier audit level.
        appAudit.set("org", approval.getDynamicObject("reportorg"));
        appAudit.set("lastreportorg", approval.getDynamicObject("org"));
        appAudit.set("lastauditid", 0L);
        appAudit.set("proapp", approval);
        appAudit.set("createorg", approval.getDynamicObject("createorg"));
        appAudit.set("creator", RequestContext.get().getCurrUserId());
        appAudit.set("modifier", RequestContext.get().getCurrUserId());
        appAudit.set("createtime", now);
        appAudit.set("modifytime", now);
        appAudit.set("billstatus", StatusEnum.TEMPSAVE.getValue());
        SaveServiceHelper.save(new DynamicObject[] {appAudit});
        // Loaded again after saving, so the workflow lookup and the submit work on the stored
        // bill.
        appAudit = BusinessDataServiceHelper.loadSingle(appAudit.getPkValue(), PRO_APP_AUDIT);
        List<EnabledProcessInfo> processes = WorkflowServiceHelper.getEnabledProcesses(appAudit, "submit");
        // Without an enabled submit process the bill stays temporarily saved.
        if (processes != null && !processes.isEmpty()) {
            OperationServiceHelper.executeOperate("submit", PRO_APP_AUDIT, new DynamicObject[] {appAudit},
                OperateOption.create());
        }
    }

    /**
     * A new, unsaved first-level upper audit bill (pmas_proj_audit) reporting the approval to its report org.
     */
    public static DynamicObject proAppReport(DynamicObject approval) {
        // The bill is returned unsaved; the caller decides whether to save it.
        DynamicObject projAudit = BusinessDataServiceHelper.newDynamicObject(PROJ_AUDIT);
        Date now = new Date();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(PROJ_AUDIT, projAudit,
            String.valueOf(RequestContext.get().getOrgId()));
        if (codeRule != null) {
            projAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRule, projAudit));
        } else {
            // Without a code rule, the number is the approval's number followed by the time as
            // yyyyMMddHHmmss, with no infix.
            projAudit.set("billno", approval.getString("billno") + new SimpleDateFormat("yyyyMMddHHmmss").format(now));
        }
        String name = text(approval, "billname");
        projAudit.set("billname", name);
        projAudit.set("org", approval.getDynamicObject("reportorg"));
        projAudit.set("proorg", approval.getDynamicObject("org"));
        projAudit.set("lastproauditid", "");
        // project holds the approval key as text, while prono and proapp reference the approval
        // itself.
        projAudit.set("project", String.valueOf(approval.getPkValue()));
        projAudit.set("prono", approval);
        projAudit.set("proname", name);
        projAudit.set("kind", approval.getDynamicObject("kind"));
        projAudit.set("proapp", approval);
        projAudit.set("canreport", Boolean.FALSE);
        projAudit.set("creator", RequestContext.get().getCurrUserId());
        projAudit.set("modifier", RequestContext.get().getCurrUserId());
        projAudit.set("createtime", now);
        projAudit.set("modifytime", now);
        projAudit.set("billstatus", StatusEnum.TEMPSAVE.getValue());
        return projAudit;
    }

    // ---------------------------------------------------------------- budget entries

    /**
     * Root rows of the expenditure tree: item name to annual budget amount (summed over rows of one name).
     */
    public static Map<String, BigDecimal> getBudgetOutRoot(DynamicObjectCollection budgetout) {
        // Keeps the order in which names first appear and adds the amounts of root rows of the
        // same name. Example: roots "Labor" 10 and "Labor" 5 give "Labor" 15.
        Map<String, BigDecimal> map = new LinkedHashMap<>();
        for (DynamicObject row : budgetout) {
            if (isRoot(row)) {
                String name = row.getString("outitemname");
                map.put(name, map.getOrDefault(name, BigDecimal.ZERO).add(decimal(row, "bdoutamount")));
            }
        }
        return map;
    }

    /**
     * Split rows: item name to summed undertaken amount.
     */
    public static Map<String, BigDecimal> getControlinfoEntryByName(DynamicObjectCollection controlinfoentry) {
        // Unlike the budget maps, every row counts here, not only roots.
        Map<String, BigDecimal> map = new LinkedHashMap<>();
        for (DynamicObject row : controlinfoentry) {
            String name = row.getString("ctrloutitemname");
            map.put(name, map.getOrDefault(name, BigDecimal.ZERO).add(decimal(row, "undertakeamt")));
        }
        return map;
    }

    /**
     * Root rows of the expenditure tree: item name to the primary key of its standard budget item (null without one).
     */
    public static Map<String, Object> getBudgetOutRootByName(DynamicObjectCollection budgetout) {
        // When two roots share a name, the later row's item key replaces the earlier one.
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicObject row : budgetout) {
            if (isRoot(row)) {
                DynamicObject item = row.getDynamicObject("outitem");
                map.put(row.getString("outitemname"), item == null ? null : item.getPkValue());
            }
        }
        return map;
    }

    /**
     * A row is a root when its pid is null, "0" or empty.
     */
    private static boolean isRoot(DynamicObject row) {
        Object pid = row.get("pid");
        return pid == null || "0".equals(pid.toString()) || pid.toString().isEmpty();
    }

    // ---------------------------------------------------------------- current team and leader

    /**
     * Copies the approval's team to the project when the project has no team yet: a generated, audited
     * pmas_team (type NEW) with the internal and external rows, and the current team (pmas_nowteam,
     * pmas_outnowteam). The approval's leader is a person in charge of it.
     */
    public static void synProjLeader(DynamicObject approval) {
        // Nothing is done for an approval without a project.
        DynamicObject project = approval.getDynamicObject("pro");
        if (project == null) {
            return;
        }
        // Only an existing team of type NEW stops the copy; adjustment bills do not.
        boolean hasTeam = QueryServiceHelper.exists(TEAM, new QFilter[] {new QFilter("project", "=", project.getPkValue()),
            new QFilter("type", "=", BillTypeEnum.NEW.getValue())});
        if (hasTeam) {
            return;
        }
        // The project is loaded in full for its name and pmascreateorg.
        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), SYS_PROJECT);
        DynamicObject leader = approval.getDynamicObject("proleader");
        String leaderTel = approval.getString("leaderconttype");
        Date now = new Date();
        // The current user is creator, modifier and auditor of the generated team.
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject team = BusinessDataServiceHelper.newDynamicObject(TEAM);
        team.set("project", project);
        team.set("billstatus", StatusEnum.CHECKED.getValue());
        team.set("type", BillTypeEnum.NEW.getValue());
        team.set("proleader", leader);
        team.set("leaderconttype", leaderTel);
        // The team's org prefers the project's pmascreateorg and falls back to the approval's org.
        team.set("org", project.getDynamicObject("pmascreateorg") != null ? project.getDynamicObject("pmascreateorg")
            : approval.getDynamicObject("org"));
        team.set("createorg", approval.getDynamicObject("createorg") != null ? approval.getDynamicObject("createorg")
            : approval.getDynamicObject("org"));
        // billno is the project name with a suffix from the resource text.
        team.set("billno", String.format(ResManager.loadKDString("%s_项目团队", "ProjectApprovalHelper_6",
            "pmgt-pmas-business"), text(project, "name")));
        team.set("creator", userId);
        team.set("modifier", userId);
        team.set("auditor", userId);
        team.set("createtime", now);
        team.set("modifytime", now);
        team.set("auditdate", now);
        team.set("issys", Boolean.TRUE);

        List<DynamicObject> nowTeams = new ArrayList<>();
        DynamicObjectCollection teamRows = team.getDynamicObjectCollection("teamentry");
        boolean leaderInTeam = false;
        int seq = 0;
        // Rows with no teamuser are skipped, and seq counts only the rows kept, so current-team
        // seqno runs 0, 1, 2 over them.
        for (DynamicObject row : approval.getDynamicObjectCollection("proappteamentity")) {
            DynamicObject member = row.getDynamicObject("teamuser");
            if (member == null) {
                continue;
            }
            boolean isCharge = row.getBoolean("ischarge");
            DynamicObject teamRow = teamRows.addNew();
            teamRow.set("member", member);
            teamRow.set("role", row.getDynamicObject("teamrole"));
            teamRow.set("telno", row.getString("teamtelno"));
            teamRow.set("note", row.getString("teamdescription"));
            teamRow.set("ischarge", isCharge);
            nowTeams.add(newNowTeam(project, member, row.getDynamicObject("teamrole"), row.getString("teamtelno"),
                row.getString("teamdescription"), isCharge, seq++, row.getDynamicObject("teamorg"),
                row.getDynamicObject("teamcompany")));
            // The leader counts as present only on an in-charge row. A row where the leader is not
            // in charge still leads to the extra row below.
            if (leader != null && isCharge && leader.getPkValue().equals(member.getPkValue())) {
                leaderInTeam = true;
            }
        }
        // The missing leader is added with the leader role and in charge. In the current team it
        // gets seqno -1, which puts it before every copied row.
        if (leader != null && !leaderInTeam) {
            DynamicObject role = getProjLeaderRoleObj();
            DynamicObject teamRow = teamRows.addNew();
            teamRow.set("member", leader);
            teamRow.set("role", role);
            teamRow.set("telno", leaderTel);
            teamRow.set("ischarge", Boolean.TRUE);
            nowTeams.add(newNowTeam(project, leader, role, leaderTel, "", true, -1, null, null));
        }
        List<DynamicObject> outNowTeams = new ArrayList<>();
        DynamicObjectCollection outRows = team.getDynamicObjectCollection("outerteamentry");
        // The external rows number their own seqno from 0.
        seq = 0;
        for (DynamicObject row : approval.getDynamicObjectCollection("teamouterstaffentity")) {
            DynamicObject outRow = outRows.addNew();
            outRow.set("outerteamuser", row.get("outerteamuser"));
            outRow.set("outteamrole", row.get("outteamrole"));
            outRow.set("outerteamtelno", row.get("outerteamtelno"));
            outRow.set("outerteamdescription", row.get("outerteamdescription"));
            outRow.set("outpartner", row.get("outteampartner"));
            outRow.set("outroleobj", row.get("outroleobj"));
            outRow.set("outbizpartner", row.get("outbizpartner"));
            DynamicObject outNowTeam = BusinessDataServiceHelper.newDynamicObject(OUT_NOW_TEAM);
            outNowTeam.set("project", project);
            outNowTeam.set("seqno", seq++);
            // Current external rows keep member and role as text; toText takes the name of a
            // referenced object.
            outNowTeam.set("member", toText(row.get("outerteamuser")));
            outNowTeam.set("role", toText(row.get("outteamrole")));
            outNowTeam.set("telno", row.getString("outerteamtelno"));
            outNowTeam.set("description", row.getString("outerteamdescription"));
            outNowTeam.set("outpartner", row.get("outteampartner"));
            outNowTeam.set("roleobj", row.get("outroleobj"));
            outNowTeam.set("outbizparter", row.get("outbizpartner"));
            outNowTeams.add(outNowTeam);
        }
        // The team is saved first. Then the project's current team is cleared and rebuilt, so
        // afterwards it matches the approval's team exactly.
        SaveServiceHelper.save(new DynamicObject[] {team});
        DeleteServiceHelper.delete(NOW_TEAM, new QFilter[] {new QFilter("project", "=", project.getPkValue())});
        DeleteServiceHelper.delete(OUT_NOW_TEAM, new QFilter[] {new QFilter("project", "=", project.getPkValue())});
        if (!nowTeams.isEmpty()) {
            SaveServiceHelper.save(nowTeams.toArray(new DynamicObject[0]));
        }
        if (!outNowTeams.isEmpty()) {
            SaveServiceHelper.save(outNowTeams.toArray(new DynamicObject[0]));
        }
    }

    /**
     * org and company are set only when given, so rows built without them leave those fields
     * untouched.
     */
    private static DynamicObject newNowTeam(DynamicObject project, DynamicObject member, DynamicObject role, String telNo,
        String description, boolean isCharge, int seqNo, DynamicObject org, DynamicObject company) {
        DynamicObject nowTeam = BusinessDataServiceHelper.newDynamicObject(NOW_TEAM);
        nowTeam.set("project", project);
        nowTeam.set("seqno", seqNo);
        nowTeam.set("member", member);
        nowTeam.set("role", role);
        nowTeam.set("telno", telNo);
        nowTeam.set("description", description);
        nowTeam.set("ischarge", isCharge);
        if (org != null) {
            nowTeam.set("org", org);
        }
        if (company != null) {
            nowTeam.set("company", company);
        }
        return nowTeam;
    }

    /**
     * Whether the project's current external team already has that external person with that role.
     */
    public static boolean existsOutMember(DynamicObject outPartner, DynamicObject role, DynamicObject project) {
        // Any null argument gives false without a query.
        if (outPartner == null || role == null || project == null) {
            return false;
        }
        return QueryServiceHelper.exists(OUT_NOW_TEAM, new QFilter[] {new QFilter("project", "=", project.getPkValue()),
            new QFilter("outpartner", "=", outPartner.getPkValue()), new QFilter("roleobj", "=", role.getPkValue())});
    }

    /**
     * The project leader's current-team row: the first person in charge (by seqno) with the leader role,
     * else the first person in charge; null when none.
     */
    public static DynamicObject getNowTeamObj(Object projectPk) {
        // Persons in charge arrive sorted by seqno. The first one with the leader role wins,
        // otherwise the first person in charge.
        DynamicObject[] managers = getNowTeamManager(projectPk);
        if (managers.length == 0) {
            return null;
        }
        for (DynamicObject manager : managers) {
            DynamicObject role = manager.getDynamicObject("role");
            if (role != null && PROJ_LEADER_ROLE_ID.equals(String.valueOf(role.getPkValue()))) {
                return manager;
            }
        }
        return managers[0];
    }

    /**
     * The member's current-team row in the project (the in-charge row first), or null.
     */
    public static DynamicObject getNowTeamObj(DynamicObject member, DynamicObject project) {
        // A null member or project gives null without a query.
        if (member == null || project == null) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(NOW_TEAM, nowTeamFields(),
            new QFilter[] {new QFilter("project", "=", project.getPkValue()), new QFilter("member", "=", member.getPkValue())},
            "seqno");
        if (rows.length == 0) {
            return null;
        }
        // Rows are in seqno order; an in-charge row is preferred, otherwise the first row.
        for (DynamicObject row : rows) {
            if (row.getBoolean("ischarge")) {
                return row;
            }
        }
        return rows[0];
    }

    /**
     * The persons in charge in the project's current team, by seqno; empty when none.
     */
    public static DynamicObject[] getNowTeamManager(Object projectPk) {
        // A key that toId cannot turn into an id gives an empty array without a query.
        Long projectId = ProjectAuditHelper.toId(projectPk);
        if (projectId == null) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(NOW_TEAM, nowTeamFields(),
            new QFilter[] {new QFilter("project", "=", projectId), new QFilter("ischarge", "=", Boolean.TRUE)}, "seqno");
    }

    /**
     * All rows of the project's current (internal) team, by seqno.
     */
    public static DynamicObject[] getNowTeamMenbers(DynamicObject project) {
        // project must not be null, since its key is read directly.
        return BusinessDataServiceHelper.load(NOW_TEAM, nowTeamFields(),
            new QFilter[] {new QFilter("project", "=", project.getPkValue())}, "seqno");
    }

    /**
     * All rows of the project's current external team, by seqno.
     */
    public static DynamicObject[] getOutNowTeamMenbers(DynamicObject project) {
        return BusinessDataServiceHelper.load(OUT_NOW_TEAM,
            "id,project,seqno,member,role,telno,description,outpartner,roleobj,outbizparter",
            new QFilter[] {new QFilter("project", "=", project.getPkValue())}, "seqno");
    }

    /**
     * Whether the leader already is a person in charge in the project's current team.
     */
    public static boolean existsProjLeader(DynamicObject leader, DynamicObject project) {
        if (leader == null || project == null) {
            return false;
        }
        return QueryServiceHelper.exists(NOW_TEAM, new QFilter[] {new QFilter("project", "=", project.getPkValue()),
            new QFilter("member", "=", leader.getPkValue()), new QFilter("ischarge", "=", Boolean.TRUE)});
    }

    /**
     * Makes and saves a current-team row of the member with the leader role (seqno -1); true when saved.
     */
    public static Boolean createnNowTeam(DynamicObject project, DynamicObject member, String telNo,
        TeamAdjustDescEnum desc, boolean isCharge) {
        // A null project or member saves nothing and returns false.
        if (project == null || member == null) {
            return Boolean.FALSE;
        }
        // The row always gets the leader role and seqno -1, whatever isCharge says; a null desc
        // gives an empty description.
        DynamicObject nowTeam = newNowTeam(project, member, getProjLeaderRoleObj(), telNo,
            desc == null ? "" : desc.getDesc(), isCharge, -1, null, null);
        Object[] saved = SaveServiceHelper.save(new DynamicObject[] {nowTeam});
        // true only when the save returned at least one saved object.
        return saved != null && saved.length > 0;
    }

    /**
     * The project-leader role (perm_role "05KG88CICWSH"), or null when the role is missing.
     */
    public static DynamicObject getProjLeaderRoleObj() {
        // Looked up by the fixed role key, so the result is null when that role row does not
        // exist.
        return BusinessDataServiceHelper.loadSingle("perm_role", new QFilter[] {new QFilter("id", "=", PROJ_LEADER_ROLE_ID)});
    }

    private static String nowTeamFields() {
        return "id,project,seqno,member,role,telno,description,ischarge,org,company";
    }

    // ---------------------------------------------------------------- small helpers

    // The row of the entity whose numeric id is given as text (the enums keep ids as text), or null.
    private static DynamicObject loadById(String entity, String id) {
        // The id is parsed with Long.valueOf, so an id that is not a number throws
        // NumberFormatException.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("id", "=", Long.valueOf(id))});
    }

    /**
     * true for Boolean true, a number equal to 1, or the text "1" or "true" in any case; null and
     * every other value give false.
     */
    private static boolean isSys(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * A null object or value gives "", and a locale string gives its current-locale text, or ""
     * when that is null.
     */
    private static String text(DynamicObject obj, String key) {
        if (obj == null) {
            return "";
        }
        Object value = obj.get(key);
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Unlike text, a locale string whose current-locale value is null comes back as null here.
     */
    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            return text((DynamicObject) value, "name");
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * A missing amount counts as 0.
     */
    private static BigDecimal decimal(DynamicObject row, String key) {
        BigDecimal value = row.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * A null date means today. The result is midnight of 1 January of that year in the system
     * zone, for any day of the year.
     */
    private static Date firstDayOfYear(Date date) {
        LocalDate day = (date == null ? new Date() : date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from(LocalDate.of(day.getYear(), 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
