/*
 * Guards and applies project team bills: it loads the fields the operations read, blocks submit or
 * unaudit when team data or related bills break the rules, and on audit or unaudit rebuilds each
 * project's current internal and external team rows and the project approval's manager list.
 * Pre-transaction checks cancel the whole operation with one message, while the added validator
 * reports per bill on save and submit. New-type bills read teamentry and outerteamentry;
 * adjust-type bills are reloaded as pmas_teamadjust and read their adjusted entries, or on unaudit
 * their nowteamentry rows. Manager ids gathered per bill flow into setProManagerField, and new
 * rows and approvals are saved together after each pass.
 */
package kd.pmgt.pmas.opplugin.team;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * pmas_team 操作拦截
 * - 项目团队提交检验，一个项目有一个项目团队
 * - 回写每个项目当前团队
 * - 回写项目立项单的项目管理团队
 */
public class ProjTeamOp extends AbstractOperationServicePlugIn {

    /**
     * Field keys added here are loaded onto the data entities handed to the later events; entry
     * fields read below, such as member, role or ischarge, would otherwise be absent from those
     * entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("teamentry");
        e.getFieldKeys().add("member");
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("telno");
        e.getFieldKeys().add("note");
        e.getFieldKeys().add("ischarge");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("chdteamentry");  //内部团队成员
        e.getFieldKeys().add("ischargechd");  //项目管理员
        e.getFieldKeys().add("chteamouterentry");  //外部团队成员
        e.getFieldKeys().add("outchdteamentry"); // 外部团队成员一览
        e.getFieldKeys().add("outerteamentry"); // 外部团队成员一览
        e.getFieldKeys().add("outerteamuser"); //外部人员
        e.getFieldKeys().add("outteamrole"); //角色
        e.getFieldKeys().add("outerteamtelno"); //电话
        e.getFieldKeys().add("outerteamdescription"); //备注
        e.getFieldKeys().add("entryorg");
        e.getFieldKeys().add("entrycompany");
        e.getFieldKeys().add("outpartner");
        e.getFieldKeys().add("outroleobj");
        e.getFieldKeys().add("entryorg");
        e.getFieldKeys().add("entrycompany");
        e.getFieldKeys().add("outroleobj");
        e.getFieldKeys().add("outpartner");
        e.getFieldKeys().add("outchdpartner");
        e.getFieldKeys().add("outchdroleobj");
        e.getFieldKeys().add("chdorg");
        e.getFieldKeys().add("chdcompany");

    }


    /**
     * Runs before the operation's transaction. Setting cancel on the event stops the whole batch,
     * and each branch stops at the first bill that fails, so only that bill's number appears in
     * the message.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "submit":
                for (DynamicObject obj : dataEntities) {
                    // New-type team: submit needs at least one internal member in teamentry; rows
                    // in outerteamentry are not counted here.
                    if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                        DynamicObjectCollection entries = obj.getDynamicObjectCollection("teamentry");
                        if (entries.isEmpty()) {
                            e.setCancel(true);
                            e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。团队无成员，无法提交。",
                                    "ProjTeamOp_19", "pmgt-pmas-opplugin"), obj.getString("billno")));
                            // Leaves the for loop, not the switch; the break at the end of the
                            // case then ends the method.
                            break;
                        }
                    } else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                        // A bill loaded from the database with a non-zero key is replaced by the
                        // whole stored pmas_teamadjust record, so the checks read every field
                        // rather than only the prepared ones; the cast requires the key to be a
                        // Long.
                        boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
                        if (fromDatabase && (Long) obj.getPkValue() != 0) {
                            obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
                        }
                        DynamicObjectCollection chdEntries = obj.getDynamicObjectCollection("chdteamentry");
                        DynamicObjectCollection outChdEntries = obj.getDynamicObjectCollection("outchdteamentry");
                        DynamicObjectCollection chEntries = obj.getDynamicObjectCollection("chteamentry");
                        DynamicObjectCollection outChEntries = obj.getDynamicObjectCollection("chteamouterentry");
                        // Two rules in order: the change entries (internal chteamentry, external
                        // chteamouterentry) must not both be empty, and then the resulting team
                        // (chdteamentry, outchdteamentry) must keep at least one member. Example:
                        // a bill with one change row but no rows in either resulting entry passes
                        // the first test and fails the second.
                        if (chEntries.isEmpty() && outChEntries.isEmpty()) {
                            e.setCancel(true);
                            e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。团队调整明细为空，无法提交。",
                                    "ProjTeamOp_20", "pmgt-pmas-opplugin"), obj.getString("billno")));
                            break;
                        } else  if (chdEntries.isEmpty() && outChdEntries.isEmpty()) {
                            e.setCancel(true);
                            e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。团队调整后无成员，无法提交。",
                                    "ProjTeamOp_21", "pmgt-pmas-opplugin"), obj.getString("billno")));

                            break;
                        }
                    }
                }
                break;
            // Unaudit runs type-specific checks first, then one shared check; any failure cancels
            // and returns at once.
            case "unaudit":
                for (DynamicObject obj : dataEntities) {
                    // Every bill reaching unaudit is expected to carry a project, since getPkValue
                    // is called on it directly.
                    Object projectId = obj.getDynamicObject("project").getPkValue();
                    if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                        // 项目团队反审核，若存在调整单，不允许反审核
                        QFilter proFilter = new QFilter("project", "=", projectId);
                        // Any adjust-type bill for the same project blocks unaudit of the new-type
                        // team, whatever its status, because no billstatus filter is applied.
                        QFilter typeFilter = new QFilter("type", "=", BillTypeEnum.ADJUST.getValue());
                        DynamicObjectCollection query = QueryServiceHelper.query
                                ("pmas_teamadjust", "id,billname,billno,billstatus", new QFilter[]{proFilter, typeFilter});
                        if (!query.isEmpty()) {
                            e.setCancel(true);
                            e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。调整单已存在，无法反审核。",
                                    "ProjTeamOp_22", "pmgt-pmas-opplugin"), obj.getString("billno")));
                            return;
                        }
                    } else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                        // Reloads the stored adjust bill so project and auditdate come from the
                        // database copy; obj is reassigned, so the message below uses the reloaded
                        // bill number.
                        obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
                        // 按项目过滤，若该项目下存在多个调整单，审批通过后的调整单为最后一个调整
                        DynamicObject proObj = obj.getDynamicObject("project");
                        QFilter proFilter = new QFilter("project", "=", proObj.getPkValue());
                        // 按创建时间过滤，需获取是否存在比自己新的调整单
                        QFilter dateFilter = new QFilter("createtime", ">", obj.get("auditdate"));
                        DynamicObjectCollection query = QueryServiceHelper.query
                                ("pmas_teamadjust", "id,billname,billno,billstatus", new QFilter[]{proFilter, dateFilter});
                        if (!query.isEmpty()) {
                            e.setCancel(true);
                            e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。存在新的调整单，无法反审核。",
                                    "ProjTeamOp_23", "pmgt-pmas-opplugin"), obj.getString("billno")));
                            return;
                        }
                    }
                    // 反审核校验：项目下存在“审核通过的添加团队成员单”则不允许反审核
                    QFilter filter = new QFilter("project", "=", projectId);
                    // Both conditions must hold, billstatus checked and auditstatus audited; this
                    // check applies to every bill type once the type-specific checks pass.
                    filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                    filter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
                    // Only whether rows exist matters, so no fields are selected.
                    DynamicObjectCollection query1 = QueryServiceHelper.query("pmas_addtmemberbill", "", new QFilter[]{filter});
                    if (!query1.isEmpty()) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString("单据编号：%s。项目已存在审核同意的添加团队成员单，无法反审核。请直接调整团队。",
                                "ProjTeamOp_24", "pmgt-pmas-opplugin"), obj.getString("billno")));
                        return;
                    }
                }
        }
    }

    /**
     * Returns true when another pmas_team bill exists for the same project. Example: saving bill
     * 100 for project 7 while bill 200 also has project 7 gives true. A bill with no project keeps
     * only the id filter. Any type other than new returns false without querying.
     */
    private boolean checkBillMutex(DynamicObject obj) {
        // 只有新增团队才校验，项目已存在其他团队时不允许新增
        if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
            DynamicObject proj = obj.getDynamicObject("project");
            Object projPk = proj == null ? null : proj.getPkValue();
            List<QFilter> qFilterList = new ArrayList<>();
            // Excluding its own id stops a bill that is saved again from matching itself.
            QFilter billFilter = new QFilter("id", "!=", obj.getPkValue());
            qFilterList.add(billFilter);
            if (projPk != null) {
                // The project key is converted to a Long through its string form before filtering.
                qFilterList.add(new QFilter("project", "=", Long.valueOf(projPk.toString())));
            }
            DynamicObject[] exists = BusinessDataServiceHelper.load("pmas_team", "id,billname,billno,billstatus",
                    qFilterList.toArray(new QFilter[0]));
            return exists.length > 0;
        }
        return false;
    }

    /**
     * Runs inside the operation's transaction, so the deletes and saves done for audit or unaudit
     * go together with the bill's status change.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                doBeginAudit(dataEntities);
                break;
            case "unaudit":
                doBeginUnAudit(dataEntities);
                break;
        }
    }

    /**
     * Undoes an audit per bill: a new-type bill removes the project's current internal and
     * external team rows and leaves its manager list empty, so the approval's promanager is
     * cleared; an adjust-type bill rebuilds both current teams from its nowteamentry and
     * outnowteamentry rows, using ischargepre to pick managers. Deletes run per bill at once,
     * while new rows and approvals are collected and saved once after the loop.
     */
    private void doBeginUnAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> teamMembers = new ArrayList<>();
        List<DynamicObject> outTeamMembers = new ArrayList<>();
        List<DynamicObject> proApproveList = new ArrayList<>(10);
        for (DynamicObject obj : dataEntities) {
            // Reset for each bill so each project's approval receives only its own managers; the
            // raw list holds primary key values.
            List managerIdList = new ArrayList();
            DynamicObject project = obj.getDynamicObject("project");
            Object projectId = project.getPkValue();
            if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                // 反审核删除原有“当前团队”
                DeleteServiceHelper.delete("pmas_nowteam", new QFilter[]{new QFilter("project", "=", projectId)});
                // External current rows are removed as well, and nothing is rebuilt for a new-type
                // bill.
                DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[]{new QFilter("project", "=", projectId)});

            } else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
                // 重新生成当前团队
                DeleteServiceHelper.delete("pmas_nowteam", new QFilter[]{new QFilter("project", "=", projectId)});
                // nowteamentry supplies the rows restored as the current team; ischargepre sets
                // both the ischarge flag and whether the member joins managerIdList.
                DynamicObjectCollection members = obj.getDynamicObjectCollection("nowteamentry");
                for (DynamicObject member : members) {
                    // Each row is a fresh pmas_nowteam object tied to the project by its key,
                    // saved later in one batch.
                    DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    nowteam.set("project", projectId);
                    // 岗位不回写
                    DynamicObject memberObj = member.getDynamicObject("member");
                    nowteam.set("member", memberObj);
                    nowteam.set("role", member.get("role"));
                    boolean isChargePre = member.getBoolean("ischargepre");
                    nowteam.set("ischarge", isChargePre);
                    nowteam.set("telno", member.get("telno"));
                    nowteam.set("description", member.get("note"));
                    // Unlike audit of a new-type bill, org and company are copied here from
                    // entryorg and entrycompany.
                    nowteam.set("org",member.get("entryorg"));
                    nowteam.set("company",member.get("entrycompany"));
                    if(isChargePre) {
                        // A row flagged as manager needs a member, because its key goes straight
                        // into managerIdList.
                        managerIdList.add(memberObj.getPkValue());
                    }
                    teamMembers.add(nowteam);
                }
                // Old external rows are deleted before the new ones are saved, so after the final
                // save the project's external team consists of the rows built from
                // outnowteamentry.
                DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[]{new QFilter("project", "=", projectId)});
                DynamicObjectCollection outMembers = obj.getDynamicObjectCollection("outnowteamentry");
                for (DynamicObject outMember : outMembers) {
                    DynamicObject outNowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outNowteam.set("project", projectId);
                    // 岗位不回写
                    outNowteam.set("member", outMember.get("outmember"));
                    outNowteam.set("role", outMember.get("outrole"));
                    outNowteam.set("telno", outMember.get("outtelno"));
                    outNowteam.set("description", outMember.get("outnote"));
                    outNowteam.set("outpartner",outMember.get("outpartner"));
                    outNowteam.set("roleobj",outMember.get("outroleobj"));
                    outNowteam.set("outbizparter",outMember.get("outbizpartner"));
                    outTeamMembers.add(outNowteam);
                }
            }
            // 项目管理团队
            QFilter billFilter = new QFilter("billno", "=", project.get("number"));
            QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
            billFilter.or(proFilter);
            DynamicObject proApprove = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id, promanager", new QFilter[]{billFilter});
            if (proApprove != null) {
                // Replaces promanager with managerIdList; for a new-type bill that list is empty,
                // which clears the managers.
                setProManagerField(proApprove, managerIdList);
                proApproveList.add(proApprove);
            }
        }
        // Approvals are saved first, then the rebuilt team rows; the emptiness guards apply only
        // to the team rows.
        SaveServiceHelper.save(proApproveList.toArray(new DynamicObject[proApproveList.size()]));
        if (!CollectionUtils.isEmpty(teamMembers)) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"), teamMembers.toArray(new DynamicObject[teamMembers.size()]));
        }
        if (!CollectionUtils.isEmpty(outTeamMembers)) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"), outTeamMembers.toArray(new DynamicObject[outTeamMembers.size()]));
        }

    }

    /**
     * Applies audited bills to the current team: a new-type bill adds rows built from teamentry
     * and outerteamentry without deleting existing ones, while an adjust-type bill first deletes
     * the project's current rows and rebuilds them from chdteamentry and outchdteamentry. Members
     * flagged as managers (ischarge, or ischargechd for adjustments) become the approval's
     * promanager list.
     */
    private void doBeginAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> teamMembers = new ArrayList<>();
        List<DynamicObject> outTeamMembers = new ArrayList<>();
        List<DynamicObject> proApproveList = new ArrayList<>(10);
        for (DynamicObject obj : dataEntities) {
            List managerIdList = new ArrayList();
            DynamicObject project = obj.getDynamicObject("project");
            Object projectId = project.getPkValue();
            // No delete happens in this branch, so these rows are added to whatever current team
            // rows the project already has.
            if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                DynamicObjectCollection members = obj.getDynamicObjectCollection("teamentry");
                for (DynamicObject member : members) {
                    DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    nowteam.set("project", projectId);
                    // 岗位不回写
                    DynamicObject memberObj = member.getDynamicObject("member");
                    nowteam.set("member", memberObj);
                    nowteam.set("role", member.get("role"));
                    nowteam.set("telno", member.get("telno"));
                    boolean isCharge = member.getBoolean("ischarge");
                    nowteam.set("ischarge", isCharge);
                    // Only member, role, telno, ischarge and description are copied for new-type
                    // members; org and company stay unset.
                    nowteam.set("description", member.get("note"));
                    if(isCharge) {
                        managerIdList.add(memberObj.getPkValue());
                    }
                    teamMembers.add(nowteam);

                }
                // 外部成员
                DynamicObjectCollection outMembers = obj.getDynamicObjectCollection("outerteamentry");
                // Each external row maps the outerteam-prefixed fields onto the plain fields of
                // pmas_outnowteam.
                for(DynamicObject outMmember : outMembers){
                    DynamicObject outNowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outNowteam.set("project", projectId);
                    outNowteam.set("member",outMmember.get("outerteamuser"));
                    outNowteam.set("role",outMmember.get("outteamrole"));
                    outNowteam.set("telno",outMmember.get("outerteamtelno"));
                    outNowteam.set("description",outMmember.get("outerteamdescription"));
                    outNowteam.set("outpartner",outMmember.get("outpartner"));
                    outNowteam.set("roleobj",outMmember.get("outroleobj"));
                    outNowteam.set("outbizparter",outMmember.get("outbizpartner"));
                    outTeamMembers.add(outNowteam);
                }
            } else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                // The adjust bill is reloaded in full so its chdteamentry and outchdteamentry rows
                // are read from storage.
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
                // 重新生成当前团队
                DeleteServiceHelper.delete("pmas_nowteam", new QFilter[]{new QFilter("project", "=", projectId)});
                // chdteamentry holds the team after adjustment, so it fully replaces the deleted
                // current rows.
                DynamicObjectCollection members = obj.getDynamicObjectCollection("chdteamentry");
                for (DynamicObject member : members) {
                    DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    nowteam.set("project", projectId);
                    // 岗位不回写
                    DynamicObject chdMemberObj = member.getDynamicObject("chdmember");
                    nowteam.set("member", member.get("chdmember"));
                    nowteam.set("role", member.get("chdrole"));
                    nowteam.set("telno", member.get("chdtelno"));
                    boolean ischargechd = member.getBoolean("ischargechd");
                    nowteam.set("ischarge", ischargechd);
                    nowteam.set("description", member.get("chdnote"));
                    if(ischargechd) {
                        managerIdList.add(chdMemberObj.getPkValue());
                    }
                    teamMembers.add(nowteam);
                }
                DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[]{new QFilter("project", "=", projectId)});
                // outchdteamentry rows replace the project's external team, mapping the
                // outchd-prefixed fields.
                DynamicObjectCollection outmembers = obj.getDynamicObjectCollection("outchdteamentry");
                for (DynamicObject outmember : outmembers) {
                    DynamicObject outnowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outnowteam.set("project", projectId);
                    // 岗位不回写
                    outnowteam.set("member",outmember.get("outchdmember"));
                    outnowteam.set("role",outmember.get("outchdrole"));
                    outnowteam.set("telno",outmember.get("outchdtelno"));
                    outnowteam.set("description",outmember.get("outchdnote"));
                    outnowteam.set("outpartner",outmember.get("outchdpartner"));
                    outnowteam.set("roleobj",outmember.get("outchdroleobj"));
                    outnowteam.set("outbizparter",outmember.get("outchdbizpartner"));
                    outTeamMembers.add(outnowteam);
                }
            }
            // 项目管理团队
            QFilter billFilter = new QFilter("billno", "=", project.get("number"));
            QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
            billFilter.or(proFilter);
            // Same approval lookup as in unaudit: by bill number equal to the project number or by
            // pro equal to the project id.
            DynamicObject proApprove = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id, promanager", new QFilter[]{billFilter});
            if (proApprove != null) {
                setProManagerField(proApprove, managerIdList);
                proApproveList.add(proApprove);
            }
        }
        // Unlike unaudit, the team saves below run even when the lists are empty.
        SaveServiceHelper.save(proApproveList.toArray(new DynamicObject[proApproveList.size()]));
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"), teamMembers.toArray(new DynamicObject[teamMembers.size()]));
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"), outTeamMembers.toArray(new DynamicObject[outTeamMembers.size()]));

    }
    /**
     * 更新立项单项目管理人员
     *
     * @param dataEntity 立项单
     * @param managerList 项目管理员id列表
     */
    private void setProManagerField(DynamicObject dataEntity, List managerList) {
        // promanager is a multi-basedata field whose rows form a sub-entity type with an
        // fbasedataid basedata property; the casts require promanager to be that kind of field.
        MainEntityType mainType = (MainEntityType) dataEntity.getDataEntityType();
        MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.findProperty("promanager");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");

        DynamicObjectCollection managerCols = (DynamicObjectCollection) mulBasedataProp.getValue(dataEntity);
        // Clearing first makes the list replace the old managers instead of adding to them; a null
        // or empty list leaves promanager empty. Example: ids [11, 12] give exactly two rows,
        // whatever was there before.
        managerCols.clear();
        if(managerList != null) {
            for (Object id : managerList) {
                // Each id is loaded through the cache as the basedata's own type; the row is added
                // to the collection before its value is set.
                DynamicObject newBasedataObj = BusinessDataServiceHelper.loadSingleFromCache(id, basedataProp.getDynamicComplexPropertyType());
                DynamicObject newRow = new DynamicObject(subEntityType);
                managerCols.add(newRow);
                basedataProp.setValue(newRow, newBasedataObj);
            }
        }
    }

    /**
     * Adds one anonymous validator, only when the operation already carries a validator keyed save
     * or submit; with neither, none of the checks below run.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if (StringUtils.equals("save",key)||StringUtils.equals("submit",key)){
                isAddValid = true;
                break;
            }
        }
        if(isAddValid){
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    // One validator instance serves both save and submit, so it branches on its
                    // own operate key.
                    String operateKey = getOperateKey();
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        // The entity name picks out adjust bills (pmas_teamadjust) for the
                        // adjustment-only checks.
                        String billSign = obj.getDynamicObjectType().getName();
                        switch (operateKey) {
                            case "save":
                                // On save only the one-team-per-project rule is checked, and
                                // checkBillMutex applies it to new-type bills alone.
                                if (checkBillMutex(obj)) {
                                    this.addMessage(dataEntity,
                                            String.format(ResManager.loadKDString("单据编号：%1$s，项目：%2$s。已创建团队，请勿重复新增。",
                                                    "ProjTeamOp_25", "pmgt-pmas-opplugin"),
                                                            obj.getString("billno"), obj.getString("project.name")));
                                }
                                break;
                            case "submit":
                                if(StringUtils.equals("pmas_teamadjust",billSign)){
                                    DynamicObjectCollection chTeamEntrys = obj.getDynamicObjectCollection("chteamentry");
                                    DynamicObjectCollection outChTeamEntrys = obj.getDynamicObjectCollection("chteamouterentry");
                                    // Same rule as the pre-transaction check, but reported as an
                                    // error on this bill instead of cancelling the batch.
                                    if(CollectionUtils.isEmpty(chTeamEntrys)&&CollectionUtils.isEmpty(outChTeamEntrys)) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("调整明细(内部人员或者外部)需至少有一行调整记录。","ProjTeamOp_26","pmgt-pmas-opplugin"));
                                    }
                                    DynamicObjectCollection outChdTeamEntrys = obj.getDynamicObjectCollection("outchdteamentry");
                                    if(!CollectionUtils.isEmpty(outChdTeamEntrys)){
                                        // line is the 1-based number of the current external row
                                        // and is what the message shows.
                                        int line  = 1;
                                        for(DynamicObject targetObj : outChdTeamEntrys){
                                            // 获取对比对象：外部单位名称与角色
                                            String targetMember = "";
                                            // A missing partner compares as an empty name, so rows
                                            // without a partner match each other on name.
                                            DynamicObject outchdpartner = targetObj.getDynamicObject("outchdpartner");
                                            if(outchdpartner != null) {
                                                targetMember = outchdpartner.getString("name");
                                            }
                                            DynamicObject targetRole = targetObj.getDynamicObject("outchdroleobj");
                                            String finalTargetMember = targetMember;
                                            // Counts rows whose partner name and role match the
                                            // current row; the current row is among those
                                            // compared, so a count above 1 is taken as a
                                            // duplicate. Example: rows (A,R1), (B,R1), (A,R1) give
                                            // count 2 at row 1, so the error names row 1 and
                                            // scanning stops.
                                            long count = outChdTeamEntrys.stream().filter(itemObj -> {
                                                String member = "";
                                                DynamicObject memberDyn = itemObj.getDynamicObject("outchdpartner");
                                                if(memberDyn!=null) {
                                                    member = memberDyn.getString("name");
                                                }
                                                DynamicObject role = itemObj.getDynamicObject("outchdroleobj");
                                                boolean isCompare ;
                                                // Two missing roles count as equal; one missing and
                                                // one set never match; otherwise roles match by
                                                // primary key.
                                                if(role == null && targetRole == null ) {
                                                    isCompare = true;
                                                }else if(role != null && targetRole != null) {
                                                    isCompare = role.getPkValue().equals(targetRole.getPkValue());
                                                }else {
                                                    isCompare = false;
                                                }
                                                return StringUtils.equals(finalTargetMember, member) && isCompare;
                                            }).count();
                                            if (count > 1) {
                                                this.addErrorMessage(dataEntity, String.format(
                                                        ResManager.loadKDString("项目团队调整后，“外部人员”已存在与第%1$s行重复的记录（姓名：%2$s，角色：%3$s）。", "ProjTeamOp_27", "pmgt-pmas-opplugin"),
                                                        line,targetMember,targetRole != null ? targetRole.getString("name"):null));
                                                // Only the first duplicated row is reported for each
                                                // bill.
                                                break;
                                            }
                                            line ++;
                                        }
                                    }
                                }
                                if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                                    DynamicObjectCollection entries = obj.getDynamicObjectCollection("teamentry");
                                    if (!entries.isEmpty()) {
                                        boolean isExistCharge = false;
                                        for(DynamicObject teamObj:entries){
                                            // Each row overwrites the flag and the loop stops at
                                            // the first true one, so it ends true only if some row
                                            // is a manager; an empty teamentry skips this warning
                                            // entirely.
                                            isExistCharge = teamObj.getBoolean("ischarge");
                                            if(isExistCharge)
                                                break;
                                        }
                                        if (!isExistCharge) {
                                            // Reported as a warning, not an error.
                                            addWarningMessage(dataEntity, ResManager.loadKDString("当前项目未设置项目管理员。", "ProjTeamOp_18", "pmgt-pmas-opplugin"));
                                        }
                                    }
                                    // Repeats the save-time one-team-per-project check on submit.
                                    if (checkBillMutex(obj)) {
                                        this.addMessage(dataEntity,
                                                String.format(ResManager.loadKDString("单据编号：%1$s，项目：%2$s。已创建团队，请勿重复新增。",
                                                        "ProjTeamOp_25", "pmgt-pmas-opplugin"),
                                                        obj.getString("billno"), obj.getString("project.name")));
                                    }
                                } else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                                    boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
                                    // Same reload as in the pre-transaction check: bills from the
                                    // database with a non-zero key are replaced by the stored
                                    // record before their entries are read.
                                    if (fromDatabase && (Long) obj.getPkValue() != 0) {
                                        obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
                                    }
                                    DynamicObjectCollection chdEntries = obj.getDynamicObjectCollection("chdteamentry");
                                    if (!chdEntries.isEmpty()) {
                                        boolean isExistCharge = false;
                                        for (DynamicObject entry : chdEntries) {
                                            // ischargechd is unboxed directly; the first true
                                            // value ends the scan, and an empty chdteamentry skips
                                            // the warning.
                                            Boolean ischarge = (Boolean) entry.get("ischargechd");
                                            if (ischarge) {
                                                isExistCharge = true;
                                                break;
                                            }
                                        }
                                        if (!isExistCharge) {
                                            addWarningMessage(dataEntity, ResManager.loadKDString("当前项目未设置项目管理员", "ProjTeamOp_15", "pmgt-pmas-opplugin"));
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }
}
