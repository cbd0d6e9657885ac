/*
 * Pushes an audited project approval adjustment bill into the project archive, the project
 * approval bill and the project objective records. On audit, each bill's new name, dates, address,
 * department and creating org are copied onto its bd_project record. If the name changed, the
 * project's full name and the full names of all its descendant projects are rebuilt and saved
 * together in a separate transaction. The approval bill is then given the bill's department and
 * accounting org, and the bill's purpose becomes a new valid project objective version when it
 * differs from the current one. A submit check rejects bills with an empty project name.
 */
package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;

/**
 * @Description 项目立项调整单 操作插件
 */
public class ProApprovalAdjustOp  extends AbstractOperationServicePlugIn {

    /**
     * Used to log a failure while saving the project archive records before the error is rethrown.
     */
    private static final Log logger = LogFactory.getLog(ProApprovalAdjustOp.class);

    /**
     *  添加字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded onto the bills before the operation runs so the audit step can
        // read them; proname is read as a multi-language string and copied into the project's name
        // and full name.
        e.getFieldKeys().add("proname");
        // 单据编号
        e.getFieldKeys().add("billno");
        // 项目
        e.getFieldKeys().add("pro");
        // 上级项目
        e.getFieldKeys().add("parentpro");
        // 计划开始日期
        e.getFieldKeys().add("planbegindate");
        // 计划完成日期
        e.getFieldKeys().add("planenddate");
        // 项目地点
        e.getFieldKeys().add("proaddress");
        // 实施部门
        e.getFieldKeys().add("department");
        // 核算组织
        e.getFieldKeys().add("accountorg");
        // 创建组织
        e.getFieldKeys().add("createorg");
    }

    /**
     * 事务中调用
     * @param e t
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取当前操作按钮标识
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the audit operation writes through to the project data; every other operation key
        // leaves the archive untouched here.
        if (StringUtils.equals(operationKey,"audit")){
            // 立项调整单更新到项目表
           updateProjectData(dataEntities);
        }

    }
    // 更新项目档案数据
    private void updateProjectData(DynamicObject[] dataEntities) {
        // Each bill is handled on its own: rebuild full names if renamed, update the approval
        // bill, save the project tree, then version the objective.
        for (DynamicObject dataEntity : dataEntities) {
            // 项目名称
            ILocaleString proName = dataEntity.getLocaleString("proname");
            // 关联项目
            DynamicObject pro = dataEntity.getDynamicObject("pro");
            // The name currently held by the referenced project; comparing it with the bill's new
            // name decides whether full names must be rebuilt.
            String name = pro.getString("name");
            // The full project record is loaded, so the save below writes a complete object rather
            // than only the fields referenced on the bill.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
            // 查询项目立项单
            QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
            // The project approval bill for this project receives the new department and
            // accounting org, and it supplies the org, kind, creator, auditor and modifier for any
            // new objective.
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectFilter});
            List<DynamicObject> updateProList = new ArrayList<>();
            // The project goes first; updateFullName appends every renamed descendant, so one save
            // call writes the whole affected tree.
            updateProList.add(project);
            // 项目名称变更时更新全称
            if (!StringUtils.equals(name,proName.getLocaleValue())){
                DynamicObject parentPro = dataEntity.getDynamicObject("parentpro");
                // With no parent project on the bill, the full name is the new name itself.
                if (parentPro == null){
                    project.set("fullname",proName);
                }else{
                    // Each language joins the parent's full name and the new name with a dot, e.g.
                    // parent "Plant" and new name "Line2" give "Plant.Line2".
                    ILocaleString parentFullName = parentPro.getLocaleString("fullname");
                    LocaleString fullName = new LocaleString();
                    fullName.setLocaleValue_en(String.format("%s.%s", parentFullName.getLocaleValue_en(),proName.getLocaleValue_en()));
                    fullName.setLocaleValue_zh_CN(String.format("%s.%s", parentFullName.getLocaleValue_zh_CN(),proName.getLocaleValue_zh_CN()));
                    fullName.setLocaleValue_zh_TW(String.format("%s.%s", parentFullName.getLocaleValue_zh_TW(),proName.getLocaleValue_zh_TW()));
                    project.set("fullname",fullName);
                }
                // 递归更新下级项目
                updateFullName(updateProList,project.getLocaleString("fullname"),project);
            }
            // 调整部门与核算组织更新到项目立项单
            projectApproval.set("department",dataEntity.getDynamicObject("department"));
            projectApproval.set("accountorg",dataEntity.getDynamicObject("accountorg"));
            // The approval bill is written here, before and outside the separate transaction used
            // for the project records.
            SaveServiceHelper.update(projectApproval);
            project.set("name",proName);
            project.set("planbegindate",dataEntity.get("planbegindate"));
            project.set("planenddate",dataEntity.get("planenddate"));
            project.set("proaddress",dataEntity.get("proaddress"));
            project.set("department",dataEntity.get("department"));
            project.set("pmascreateorg",dataEntity.get("createorg"));
            // 保存至项目档案表 bd_project
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(updateProList.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    logger.error("更新项目异常。",ex);
                    txHandle.markRollback();
                    throw ex;
                }
            }
            // 保存 项目目标
            saveProGoal(dataEntity,project,projectApproval);
        }
    }

    // 保存项目目标
    private static void saveProGoal(DynamicObject proApprovalAdjust,DynamicObject project,DynamicObject projectApproval) {
        // This holds the new objective and, when one exists, the superseded objective, so both are
        // saved in one call.
        List<DynamicObject> goalList = new ArrayList<>();
        // 目的目标
        String purpose = proApprovalAdjust.getString("purpose");
        QFilter proIdFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("objstatus", "=", ProjValidEnum.VALID.getValue());
        // 当前有效目标
        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle("pmas_projectobjective", new QFilter[]{proIdFilter, statusFilter});
        // 有效目标与目的目标不同，则生成新目标
        boolean isPurposeSame = relationObj != null && purpose != null && purpose.equals(relationObj.getString("objective"));
        if (isPurposeSame) {
            return;
        }
        DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectobjective"));
        goalList.add(goal);
        // 所属组织
        DynamicObject org = projectApproval.getDynamicObject("org");
        goal.set("org", org);
        // 项目
        goal.set("project", project);
        // 是否系统生成
        goal.set("issys", DefaultEnum.YES.getValue());
        // 项目类别
        goal.set("projkind", projectApproval.get("kind"));
        // A generated objective starts as valid and already checked, with its audit and modify
        // times set to its creation time.
        goal.set("objstatus", ProjValidEnum.VALID.getValue());
        goal.set("billstatus", StatusEnum.CHECKED.getValue());
        // 创建人
        goal.set("creator", projectApproval.get("creator"));
        Date now = new Date();
        goal.set("createtime", now);
        goal.set("auditor", projectApproval.get("auditor"));
        goal.set("auditdate", now);
        goal.set("modifier", projectApproval.get("modifier"));
        goal.set("modifytime", now);
        // 版本
        BigDecimal version = BigDecimal.ONE;
        // The previous valid objective is marked invalid, stamped with the current user and time,
        // linked from the new one, and the version is raised by one, e.g. version 2 becomes 3;
        // with no previous objective the version stays 1.
        if (relationObj != null) {
            relationObj.set("objstatus", ProjValidEnum.INVALID.getValue());
            relationObj.set("operationdate", new Date());
            relationObj.set("operator", RequestContext.get().getUserId());
            relationObj.set("opinion", ResManager.loadKDString("已进行调整。", "ProApprovalAdjustOp_2", "pmgt-pmas-opplugin"));
            goal.set("relationobj", relationObj);
            version = relationObj.getBigDecimal("version").add(BigDecimal.ONE);
            goalList.add(relationObj);
        }
        // 名称
        goal.set("billname", String.format(ResManager.loadKDString("%1$s_项目目标_%2$s", "ProApprovalAdjustOp_3", "pmgt-pmas-opplugin"), project.get("name"), version));
        // 编码
        String billNo = CodeRuleHelper.getBillNo("pmas_projectobjective", goal, org.getPkValue().toString());
        if (StringUtils.isEmpty(billNo)) {
            billNo = project.get("number") + "_GOAL_" + version;
        }
        goal.set("billno", billNo);
        // 版本
        goal.set("version", version);
        // 目的目标
        goal.set("objective", purpose);
        // 创建组织
        goal.set("createorg", projectApproval.get("createorg"));
        SaveServiceHelper.save(goalList.toArray(new DynamicObject[0]));
    }

    // 更新下级项目全名
    private void updateFullName(List<DynamicObject> updateProList,ILocaleString proName,DynamicObject parentPro) {
        // 查询项目档案
        QFilter parentFilter = new QFilter("parent", "=", parentPro.getPkValue());
        // Only direct children, by parent, are queried here; deeper levels are reached through the
        // recursion below.
        DynamicObject[] sonProjects = BusinessDataServiceHelper.load("bd_project", "id,name,fullname", new QFilter[]{parentFilter});
        if (sonProjects != null && sonProjects.length > 0) {
            Set<Object> sonProjectIdSet = Arrays.stream(sonProjects).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // The children are reloaded by id with the full entity type, so saving them later
            // writes complete records instead of the three queried fields.
            sonProjects = BusinessDataServiceHelper.load(sonProjectIdSet.toArray(),EntityMetadataCache.getDataEntityType("bd_project"));
            // Each child's full name is its parent's new full name, a dot and the child's own
            // name, per language, e.g. "Plant.Line2" and "Cell" give "Plant.Line2.Cell"; the
            // recursion ends at projects with no children.
            for (DynamicObject sonProject : sonProjects) {
                LocaleString fullName = new LocaleString();
                ILocaleString sonProjectName = sonProject.getLocaleString("name");
                fullName.setLocaleValue_en(String.format("%s.%s", proName.getLocaleValue_en(),sonProjectName.getLocaleValue_en()));
                fullName.setLocaleValue_zh_CN(String.format("%s.%s", proName.getLocaleValue_zh_CN(),sonProjectName.getLocaleValue_zh_CN()));
                fullName.setLocaleValue_zh_TW(String.format("%s.%s", proName.getLocaleValue_zh_TW(),sonProjectName.getLocaleValue_zh_TW()));
                sonProject.set("fullname",fullName);
                updateProList.add(sonProject);
                updateFullName(updateProList,fullName,sonProject);
            }
        }
    }

    /**
     *
     * @param e 增加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("submit".equals(key)) {
                isAddValid = true;
                break;
            }
        }
        // The non-empty check is added only when the operation already carries a validator for the
        // submit key.
        if (isAddValid) {
            e.getValidators().add(new AbstractValidator() {
                // 非空校验
                @Override
                public void validate() {
                    String operateKey = getOperateKey();
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    switch (operateKey) {
                        case "submit":
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                String proAdjustName = dataEntity.getDataEntity().getString("proname");
                                String billno = (String) dataEntity.getValue("billno");
                                // A blank name adds an error naming the bill number, which stops
                                // that bill's submit.
                                if (StringUtils.isEmpty(proAdjustName)) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”的项目名称字段不能为空。", "ProApprovalAdjustOp_1", "pmgt-pmas-opplugin"), billno));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}
