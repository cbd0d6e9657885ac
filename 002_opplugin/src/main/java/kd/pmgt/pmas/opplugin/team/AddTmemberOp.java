/*
 * Handles team-join application bills through the operation framework: it names the fields to
 * load, checks submit, audit and direct-reject requests, writes status changes and new team rows
 * inside the operation transaction, and builds notification messages after it. Submit sets the
 * audit status to auditing and builds a notice for the project's charge members. Audit copies
 * every internal and external entry row into the current-team and external current-team entities
 * and marks the bill audited. Direct reject closes the bill as checked with a rejected audit
 * status. The inner validator adds its errors per bill before the transaction steps run.
 */
package kd.pmgt.pmas.opplugin.team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 加入团队操作插件
 **/
public class AddTmemberOp extends AbstractOperationServicePlugIn {

    /**
     * Operation key for direct rejection, shared by the validator, the transaction step and the
     * post-transaction step so all three branch on the same string.
     */
    private static final String DIRECREJECT_OP = "direcreject";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fields listed here are loaded onto the bills passed to the later events, so a
        // column read below but missing from this list would not be available there.
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("applicant");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("tmemberentry");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("auditdate");

        // Internal entry columns, read when audit copies rows into the current team and when
        // member and role pairs are checked for duplicates.
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("member");
        e.getFieldKeys().add("telno");
        e.getFieldKeys().add("note");
        //外部人员
        e.getFieldKeys().add("outtmemberentry");
        // External entry columns: the display fields fill the external current-team row, while
        // outpartner, outroleobj and outbizparter drive the external duplicate checks.
        e.getFieldKeys().add("outmember");
        e.getFieldKeys().add("outrole");
        e.getFieldKeys().add("outtelno");
        e.getFieldKeys().add("outnote");
        e.getFieldKeys().add("outpartner");
        e.getFieldKeys().add("outroleobj");
        e.getFieldKeys().add("outbizparter");

        // Flag splitting applications into two kinds: submit and audit build notices only when it
        // is false, and the pending-bill check compares only bills with the same value.
        e.getFieldKeys().add("isapplybill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each case changes the loaded bills and saves them itself, so these writes happen inside
        // the operation transaction.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        switch (operationKey) {
            case "unsubmit":
                // 撤销提交，更新审核状态为空
                ArrayList<DynamicObject> updateList = new ArrayList<>();

                // Unsubmit clears the audit status to null on every bill, undoing the auditing
                // status that submit writes.
                for (DynamicObject obj : dataEntities) {
                    obj.set("auditstatus", null);
                    updateList.add(obj);
                }
                // The size guard keeps get(0) off an empty list; the first bill's entity type is
                // used to save the whole batch.
                if (updateList.size() > 0) {
                    SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray(new  DynamicObject[0]));
                }
                break;
            case "audit":
                // Team rows from all bills are gathered first so each target entity is written
                // with one batch save after the loop.
                List<DynamicObject> insertNowTeams = new ArrayList<>();
                List<DynamicObject> insertOutNowTeams = new ArrayList<>();

                for (DynamicObject obj : dataEntities) {
                    // The project's primary key becomes the project of every new team row built
                    // from this bill.
                    DynamicObject project = obj.getDynamicObject("project");
                    // 将申请明细存入团队中
                    DynamicObjectCollection entries = obj.getDynamicObjectCollection("tmemberentry");
                    // 更新审核状态为已审核
                    obj.set("auditstatus", AuditStatusEnum.AUDITED.getValue());

                    // Each internal entry becomes one pmas_nowteam row with ischarge "0", so
                    // members added this way are not charge members and the submit notice query,
                    // which filters ischarge true, does not reach them. For example, a bill with
                    // two entries adds two rows for its project.
                    for (DynamicObject entry : entries) {
                        DynamicObject nowMember = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                        nowMember.set("project", project.getPkValue());
                        nowMember.set("member", entry.get("member"));
                        nowMember.set("role", entry.get("role"));
                        nowMember.set("telno", entry.get("telno"));
                        nowMember.set("ischarge", "0");
                        nowMember.set("description", entry.get("note"));

                        // 将人员插入到总集合中
                        insertNowTeams.add(nowMember);
                    }

                    //外部人员
                    DynamicObjectCollection outEntries = obj.getDynamicObjectCollection("outtmemberentry");
                    // External entries map to pmas_outnowteam rows: most out-prefixed columns drop
                    // the prefix, outroleobj goes to roleobj, and outpartner and outbizparter keep
                    // their names.
                    for (DynamicObject entry : outEntries) {
                        DynamicObject outNowMember = BusinessDataServiceHelper.newDynamicObject("pmas_outnowteam");
                        outNowMember.set("project", project.getPkValue());
                        outNowMember.set("member", entry.get("outmember"));
                        outNowMember.set("role", entry.get("outrole"));
                        outNowMember.set("telno", entry.get("outtelno"));
                        outNowMember.set("description", entry.get("outnote"));
                        outNowMember.set("outpartner", entry.get("outpartner"));
                        outNowMember.set("roleobj", entry.get("outroleobj"));
                        outNowMember.set("outbizparter", entry.get("outbizparter"));
                        // 将人员插入到总集合中
                        insertOutNowTeams.add(outNowMember);
                    }
                }
                // 保存现有团队，批量保存
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"),
                        insertNowTeams.toArray(new  DynamicObject[0]));
                //保存现有外部团队
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"),
                        insertOutNowTeams.toArray(new  DynamicObject[0]));
                // 保存申请单
                SaveServiceHelper.save(dataEntities[0].getDataEntityType(), dataEntities);
                break;
            // Direct rejection sets billstatus to checked with a rejected audit status, the
            // current user as auditor and the current time as audit date. Because the bill becomes
            // checked, the validator refuses a second direct rejection, and the pending-bill query
            // on submit no longer counts it.
            case DIRECREJECT_OP:
                for (DynamicObject obj : dataEntities) {
                    obj.set("billstatus", StatusEnum.CHECKED.getValue());
                    obj.set("auditstatus", AuditStatusEnum.REJECTED.getValue());
                    obj.set("auditor", RequestContext.get().getCurrUserId());
                    obj.set("auditdate", new Date());
                }
                SaveServiceHelper.save(dataEntities[0].getDataEntityType(), dataEntities);
                break;
        }
    }



    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction; each case builds, per bill, a notice whose link leads back
        // to the bill.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "submit":
                ArrayList<DynamicObject> updateList = new ArrayList<>();
                // Submit marks every bill auditing and saves them in one batch; unsubmit later
                // resets this to null.
                for (DynamicObject obj : dataEntities) {
                    obj.set("auditstatus", AuditStatusEnum.AUDITING.getValue());
                    updateList.add(obj);
                }
                if (updateList.size() > 0) {
                    SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray(new  DynamicObject[0]));
                }
                for (DynamicObject rowData : dataEntities) {
                    // Bills with isapplybill true get only the status change above and no notice.
                    if (!rowData.getBoolean("isapplybill")) {
                        ILocaleString title = new LocaleString();
                        String billno = rowData.getString("billno");
                        title.setLocaleValue(String.format(ResManager.loadKDString("您有一张团队加入申请单（编号：%s）需要您审批，请及时处理。", "AddTmemberOp_21", "pmgt-pmas-opplugin"), billno));
                        DynamicObject project = rowData.getDynamicObject("project");
                        ILocaleString content = new LocaleString();
                        DynamicObject applicant = rowData.getDynamicObject("applicant");
                        // Both the applicant and the project must be set on the bill, since their
                        // localized names are read here without a null check.
                        content.setLocaleValue(String.format(ResManager.loadKDString("“%1$s”发起加入团队申请单，申请加入项目“%2$s”。请及时处理。", "AddTmemberOp_22", "pmgt-pmas-opplugin"), applicant.getLocaleString("name").getLocaleValue(), project.getLocaleString("name").getLocaleValue()));
                        ILocaleString tag = new LocaleString();
                        tag.setLocaleValue(ResManager.loadKDString("成员申请批复", "AddTmemberOp_17", "pmgt-pmas-opplugin"));
                        //查询出项目负责人, 指查询“仅负责人”
                        QFilter qFilter = new QFilter("project", "in", project.getPkValue());
                        // Receivers are the project's current-team rows whose ischarge is true.
                        qFilter.and("ischarge", "=", Boolean.TRUE);
                        DynamicObject[] proChargemans = BusinessDataServiceHelper.load("pmas_nowteam","project,member,role", new QFilter[]{qFilter});

                        // The set drops repeated member ids, so a person with two charge rows, for
                        // example under two roles, is listed once; with no charge rows the
                        // receiver list is empty.
                        Set<Long> receiverSet = Arrays.stream(proChargemans).map(chargeman -> chargeman.getLong("member_id")).collect(Collectors.toSet());
                        List<Long> receivers = new ArrayList<>(10);
                        receivers.addAll(receiverSet);
                        String clientUrl = UrlService.getDomainContextUrl();
                        long pkValue = (Long)rowData.getPkValue();
                        // The link opens pmas_addtmemberbatch in list mode; for bill id 123 the
                        // suffix is
                        // "/index.html?formId=pmas_addtmemberbatch&pkId=123&type=list&list_formId=bos_list",
                        // added to the domain context URL.
                        String suffix = String.format("/index.html?formId=%s&pkId=%s&type=list&list_formId=bos_list", "pmas_addtmemberbatch", pkValue);
                        String url = clientUrl + suffix;

                        // Submit uses entity number pmas_addtmemberbill and scene
                        // pmas_addtmemberbill_submit, while audit and direct reject use
                        // pmas_addtmemberbatch.
                        sendMessage("pmas_addtmemberbill", title, content, tag, "pmas_addtmemberbill_submit", url, "submit", pkValue, receivers);
                    }

                }

                break;
            case "audit":
                // 审核通过后通知申请人
                for (DynamicObject rowData : dataEntities) {
                    // The audit notice goes only to the applicant and names the current user as
                    // the approving administrator.
                    if (!rowData.getBoolean("isapplybill")) {
                        ILocaleString title = new LocaleString();
                        String billno = rowData.getString("billno");
                        title.setLocaleValue(String.format(ResManager.loadKDString("您的“申请加入团队”（单据编号：%s）已由项目管理员处理。", "AddTmemberOp_23", "pmgt-pmas-opplugin"), billno));
                        ILocaleString content = new LocaleString();
                        String userName = RequestContext.get().getUserName();
                        content.setLocaleValue(String.format(ResManager.loadKDString("项目管理员%s已同意您的申请，请查看单据详情。", "AddTmemberOp_10", "pmgt-pmas-opplugin"), userName));
                        ILocaleString tag = new LocaleString();
                        tag.setLocaleValue(ResManager.loadKDString("申请加入团队", "AddTmemberOp_11", "pmgt-pmas-opplugin"));
                        DynamicObject applicant = rowData.getDynamicObject("applicant");
                        List<Long> receivers = new ArrayList<>();
                        receivers.add((Long) applicant.getPkValue());
                        String clientUrl = UrlService.getDomainContextUrl();
                        long pkValue = (Long)rowData.getPkValue();
                        // Unlike the submit link, this one has no list parameters, so it opens the
                        // bill form itself.
                        String suffix = String.format("/index.html?formId=%s&pkId=%s", "pmas_addtmemberbatch", pkValue);
                        String url = clientUrl + suffix;
                        sendMessage("pmas_addtmemberbatch", title, content, tag, "pmas_addtmemberbatch_audit", url, "audit", pkValue, receivers);
                    }
                }
                break;
            // Rejection notices skip the isapplybill test used by submit and audit; they reuse the
            // audit title and tag text but carry the rejection content and scene
            // pmas_addtmemberbatch_direcreject, while the operation passed is "audit".
            case DIRECREJECT_OP:
                // 驳回
                for (DynamicObject rowData : dataEntities) {
                    ILocaleString title = new LocaleString();
                    String billno = rowData.getString("billno");
                    title.setLocaleValue(String.format(ResManager.loadKDString("您的“申请加入团队”（单据编号：%s）已由项目管理员处理。", "AddTmemberOp_23", "pmgt-pmas-opplugin"), billno));
                    ILocaleString content = new LocaleString();
                    String userName = RequestContext.get().getUserName();
                    content.setLocaleValue(String.format(ResManager.loadKDString("项目管理员%s已驳回您的申请，请查看详情。如需加入，请与管理员沟通后再次发起申请。", "AddTmemberOp_12", "pmgt-pmas-opplugin"), userName));
                    ILocaleString tag = new LocaleString();
                    tag.setLocaleValue(ResManager.loadKDString("申请加入团队", "AddTmemberOp_11", "pmgt-pmas-opplugin"));
                    DynamicObject applicant = rowData.getDynamicObject("applicant");
                    List<Long> receivers = new ArrayList<>();
                    receivers.add((Long) applicant.getPkValue());
                    String clientUrl = UrlService.getDomainContextUrl();
                    long pkValue = (Long)rowData.getPkValue();
                    String suffix = String.format("/index.html?formId=%s&pkId=%s", "pmas_addtmemberbatch", pkValue);
                    String url = clientUrl + suffix;
                    sendMessage("pmas_addtmemberbatch", title, content, tag, "pmas_addtmemberbatch_direcreject", url, "audit", pkValue, receivers);
                }
                break;
        }
    }

    /**
     * Copies every parameter onto a new MessageInfo, with the bill id as business data id, the
     * receiver list as user ids and the fixed type "message".
     */
    private void sendMessage(String entityNumber, ILocaleString title, ILocaleString content, ILocaleString tag, String tplScene, String url, String operate, long pkValue, List<Long> receivers) {
        MessageInfo message = new MessageInfo();
        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageTag(tag);
        message.setTplScene(tplScene);
        message.setEntityNumber(entityNumber);
        message.setBizDataId(pkValue);
        message.setOperation(operate);
        message.setUserIds(receivers);
        message.setType("message");
        // Channels are joined with commas in the order MC, SMS, EMAIL, YUNZHIJIA, with no trailing
        // comma.
        StringBuilder notifyType = new StringBuilder();
        notifyType.append(MessageChannels.MC).append(",");
        notifyType.append(MessageChannels.SMS).append(",");
        notifyType.append(MessageChannels.EMAIL).append(",");
        notifyType.append(MessageChannels.YUNZHIJIA);
        message.setNotifyType(notifyType.toString());
        message.setContentUrl(url);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers one validator that branches per bill on the operation key: submit runs
        // submitValidate, audit runs only the internal duplicate check, direct reject refuses
        // checked bills, and other keys add no errors.
        e.getValidators()
                .add(new AbstractValidator() {
                    @Override
                    public void validate() {
                        ExtendedDataEntity[] dataEntities = getDataEntities();
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            String key = getOperateKey();
                            if (StringUtils.equals("submit", key)) {
                                // 提交校验
                                // 申请加入团队必须添加成员，校验空行
                                submitValidate(dataEntity);

                            } else if (StringUtils.equals("audit", key)) {
                                // 审核校验
                                //成员重复校验
                                checkTeamMemberRepeat(dataEntity);
                            } else if (StringUtils.equals(DIRECREJECT_OP, key)) {
                                // 驳回操作 状态为已审批进行提示
                                DynamicObject obj = dataEntity.getDataEntity();
                                String billStatus = obj.getString("billstatus");
                                // A bill already checked, including one closed by an earlier
                                // direct rejection, gets an error; continue only moves on to the
                                // next bill.
                                if (StatusEnum.CHECKED.getValue().equals(billStatus)) {
                                    String billNo = obj.getString("billno");
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号“%s”为已审核状态，无法驳回。", "AddTmemberOp_24", "pmgt-pmas-opplugin"), billNo));
                                    continue;
                                }
                            }
                        }
                    }

                    // Builds, per project key, a list of "memberPk,rolePk" strings from the
                    // project's current-team rows, then builds the same string for each internal
                    // entry and reports the first match. For example, an existing row with member
                    // 1001 and role 5 stores "1001,5"; an entry with member 1001 and role 5
                    // matches, one with role 6 does not. Returns true on a match, false otherwise.
                    protected boolean checkTeamMemberRepeat(ExtendedDataEntity dataEntity) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        String billNo = obj.getString("billno");

                        DynamicObject project = obj.getDynamicObject("project");
                        // A bill without a project yields a null id for the filter.
                        Long projectId = project == null ? null : Long.valueOf(project.getPkValue().toString());
                        Map<Object, ArrayList<String>> projectMemberRoles = new HashMap<>();
                        QFilter projectFiler = new QFilter("project", "in", projectId);
                        DynamicObject[] nowTeams =
                                BusinessDataServiceHelper.load("pmas_nowteam", "project,member,role", new QFilter[]{projectFiler});
                        for (DynamicObject nowTeam : nowTeams) {
                            // The variable is reassigned to each loaded row's project; the entry
                            // lookup below uses whichever project it holds last.
                            project = nowTeam.getDynamicObject("project");
                            DynamicObject member = nowTeam.getDynamicObject("member");
                            DynamicObject role = nowTeam.getDynamicObject("role");
                            Object projectPk = project.getPkValue();
                            ArrayList<String> memberRoleList = projectMemberRoles.computeIfAbsent(projectPk, k -> new ArrayList<>(10));
                            // A row without a member stores null; a row without a role stores the
                            // text "null" after the comma, so an entry without a role matches an
                            // existing row without a role.
                            String memberRole = member == null ? null :
                                    member.getPkValue() + "," + (role == null ? null : role.getPkValue().toString());
                            memberRoleList.add(memberRole);
                        }

                        DynamicObjectCollection teamMemberEntry = obj.getDynamicObjectCollection("tmemberentry");
                        for (DynamicObject entryObj : teamMemberEntry) {
                            DynamicObject member = entryObj.getDynamicObject("member");
                            DynamicObject role = entryObj.getDynamicObject("role");
                            // Every entry must have a member here; the key is built the same way
                            // as above so equal pairs give equal strings.
                            String memberRole = member.getPkValue() + "," + (role == null ? null : role.getPkValue().toString());
                            // The list is null when no current-team row was loaded for that
                            // project, and then no duplicate is reported.
                            ArrayList<String> members = projectMemberRoles.get(project.getPkValue());
                            // 判断人员+角色是否重复
                            if (members != null && members.contains(memberRole)) {
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("单据编号：%1$s。申请明细（姓名：%2$s，角色：%3$s）在项目团队中已存在。请移除该申请明细。",
                                                "AddTmemberOp_25", "pmgt-pmas-opplugin"),
                                        billNo, member.getString("name"), role == null ? "" : role.getString("name")));
                                // Returning on the first match gives at most one duplicate error
                                // per bill.
                                return true;
                            }
                        }
                        return false;
                    }

                    // Checks in order: at least one row in either entry, no other pending bill, no
                    // internal duplicate, then no external duplicate. Each of the first three
                    // failures returns true and skips the later checks, so a bill gets at most one
                    // of those errors.
                    protected boolean submitValidate(ExtendedDataEntity dataEntity) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        DynamicObjectCollection tMemberEntry = obj.getDynamicObjectCollection("tmemberentry");
                        DynamicObjectCollection outTMemberEntry = obj.getDynamicObjectCollection("outtmemberentry");
                        String billNo = obj.getString("billno");
                        // The error needs both entries empty; a bill with only external rows
                        // passes.
                        if (tMemberEntry == null || tMemberEntry.size() == 0) {
                            // 如果没有输入人员则报错
                            if(outTMemberEntry == null || outTMemberEntry.size() == 0) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("单据编码：%s。请至少填写一行申请明细。",
                                                "AddTmemberOp_26", "pmgt-pmas-opplugin"), billNo));
                                return true;
                            }
                        }

                        DynamicObject project = obj.getDynamicObject("project");
                        DynamicObject applicant = obj.getDynamicObject("applicant");
                        Long billid = Long.valueOf(obj.getPkValue().toString());
                        Long projectId = project == null ? null : Long.valueOf(project.getPkValue().toString());
                        Long applicantId = applicant == null ? null : Long.valueOf(applicant.getPkValue().toString());
                        boolean isApplyBill = obj.getBoolean("isapplybill");
                        //判断相同项目、申请人不能存在其他未审核的申请单
                        QFilter filter = new QFilter("project", "=", projectId);
                        filter.and("applicant", "=", applicantId);
                        // Pending bills share project and applicant, are not checked, have another
                        // id and the same isapplybill value; a directly rejected bill is checked
                        // and so does not block a new one.
                        filter.and("billstatus", "!=", StatusEnum.CHECKED.getValue());
                        // Excluding the bill's own id keeps a resubmitted bill from matching
                        // itself.
                        filter.and("id", "!=", billid);
                        //仅同类型互相判断，工作流申请互相判断，非工作流申请加入互相判断
                        filter.and("isapplybill", "=", isApplyBill);
                        DynamicObject[] addTeamMembers =
                                BusinessDataServiceHelper.load("pmas_addtmemberbill",
                                        "id,billname,billno,billstatus", new QFilter[]{filter});
                        // Any match blocks submit, naming the applicant, the project and the
                        // entity's display name.
                        if (addTeamMembers.length > 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”已完成项目“%2$s”的“%3$s”单，状态为待审核，请勿重复申请。", "AddTmemberOp_30", "pmgt-pmas-opplugin")
                                    , applicant != null ? applicant.getString("name") : null, project != null ? project.getString("name") : null
                                    , obj.getDataEntityType().getDisplayName()));
                            return true;
                        }

                        //成员重复校验
                        boolean isRepeat = checkTeamMemberRepeat(dataEntity);
                        if(isRepeat)
                        {
                            return true;
                        }

                        //外部人员重复校验
                        checkOutTeamMemberRepeat(dataEntity, outTMemberEntry, billNo, project);
                        return false;
                    }

                    protected void checkOutTeamMemberRepeat(ExtendedDataEntity dataEntity, DynamicObjectCollection outTMemberEntry, String billNo, DynamicObject project) {
                        if(CollectionUtils.isEmpty(outTMemberEntry)) return;
                        int line = 1;
                        for (DynamicObject targetObj : outTMemberEntry) {
                            DynamicObject targetMember = targetObj.getDynamicObject("outpartner");
                            DynamicObject targetRole = targetObj.getDynamicObject("outroleobj");
                            DynamicObject targetBizPartner = targetObj.getDynamicObject("outbizparter");
                            // 判断当前申请明细之内是否存在重复
                            long count = outTMemberEntry.stream().filter(itemObj -> {
                                DynamicObject member = itemObj.getDynamicObject("outpartner");
                                DynamicObject role = itemObj.getDynamicObject("outroleobj");
                                DynamicObject bizPartner = itemObj.getDynamicObject("outbizparter");
                                // objEquals is false when either side is null, so a row missing
                                // any of the three references matches nothing, not even itself,
                                // and its count is 0.
                                return this.objEquals(targetMember, member) && this.objEquals(targetRole, role) &&
                                        this.objEquals(targetBizPartner, bizPartner);
                            }).count();
                            if (count > 1) {
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("单据编码：%1$s，申请明细-外部人员（姓名：%2$s；角色：%3$s；商务伙伴：%4$s），存在与第%5$s行重复的记录。",
                                                "AddTmemberOp_28", "pmgt-pmas-opplugin"),
                                        billNo, targetMember.getString("name"),
                                        targetRole.getString("name"),
                                        targetBizPartner.getString("name"),
                                        line));
                                return;
                            } else {
                                // Without a project, partner and role the external-team lookup is
                                // skipped; line is still advanced so later row numbers stay right.
                                if (project == null || targetMember == null || targetRole == null) {
                                    //缺一不可对比
                                    line++;
                                    continue;
                                }
                                // Only partner, role and project are passed to the lookup; the
                                // business partner is not part of it.
                                boolean exists = ProjectApprovalHelper.existsOutMember(targetMember, targetRole, project);
                                if (exists) {
                                    // The business partner may be null here and then shows as an
                                    // empty string.
                                    addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("单据编码：%1$s，申请明细-外部人员（姓名：%2$s；角色：%3$s；商务伙伴：%4$s）在最新外部项目团队中已存在，请从申请明细中移除。",
                                                    "AddTmemberOp_29", "pmgt-pmas-opplugin"),
                                            billNo, targetMember.getString("name"),
                                            targetRole.getString("name"),
                                            targetBizPartner == null ? "" : targetBizPartner.getString("name")));
                                    return;
                                }
                            }
                            line++;
                        }
                    }

                    // True only when both objects are non-null and their primary keys are equal by
                    // equals, so two references with key 5 match while a null on either side never
                    // does.
                    protected boolean objEquals(DynamicObject source, DynamicObject target) {
                        return source != null && target != null && source.getPkValue().equals(target.getPkValue());
                    }

                });
    }
}
