/*
 * Exercises the project approval list plug-in through Host and ListDriver. Before each test, seed
 * builds an org, a logged-in user with org permission, a project kind, a proposal stage and a
 * success status. Tests then build bills with the helpers and drive the list with tree clicks,
 * searches, row selection, operations and export. Assertions read back listed primary keys,
 * page-cache entries, shown forms and their custom parameters, tips, messages, thrown errors or
 * stored bills. approval and passed read the fields seed fills, so seed must run first. passed
 * adds a project and a status record, which the kanban, adjustment, supervision, leader and
 * expense operations all need.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Jobs B1–B9 of the project approval list (ProjectApprovalListPlugin on the list of pmas_pro_approval), run through the stand-in host.
class ProjectApprovalListTest {
    /**
     * Reassigned by seed before every test and read by the bill helpers, so each test builds on
     * its own objects.
     */
    private DynamicObject org;
    private DynamicObject user;
    private DynamicObject kind;
    private DynamicObject stage;
    private DynamicObject succ;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        user = Host.seed("bos_user", "number", "U1", "name", "User one");
        // login takes the primary keys cast to Long, so the user and org must already be seeded
        // and their keys must be Long values.
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        // An org-kind permission limits the user to org O1; b1 relies on it to hide a bill of
        // another org, and the super-user test adds a super permission on top.
        Host.seed("perm_userperm", "user", user, "kind", "org", "org", org);
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        // Stage and status are seeded with fixed ids; passed links both into each pmas_prostatus
        // row.
        stage = Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        succ = Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "立项成功");
    }

    /**
     * Puts billno, kind, org and billstatus first and appends the caller's pairs. For example,
     * approval("B2", "A", "kind", sub) gives ten values: the eight head values, then "kind" and
     * sub. b1 expects that bill under sub, so the later pair is the one that counts.
     */
    private DynamicObject approval(String billno, String status, Object... keyValues) {
        Object[] head = {"billno", billno, "kind", kind, "org", org, "billstatus", status};
        // copyOf pads the array with nulls up to the full length, and arraycopy then fills that
        // tail with the caller's pairs.
        Object[] kv = Arrays.copyOf(head, head.length + keyValues.length);
        System.arraycopy(keyValues, 0, kv, head.length, keyValues.length);
        return Host.seed("pmas_pro_approval", kv);
    }

    /** An audited approval whose project passed the proposal stage. */
    private DynamicObject passed(String billno, Object... keyValues) {
        // The project sits in the seeded org and already carries the success status.
        DynamicObject project = Host.seed("bd_project", "number", "P-" + billno, "name", "Project " + billno, "org", org,
                "prostatus", succ);
        // The 4 is the length of the pro and prostatus pairs. Caller pairs come after them, which
        // is how b7 replaces succ with a closed status.
        Object[] kv = Arrays.copyOf(new Object[] {"pro", project, "prostatus", succ}, 4 + keyValues.length);
        System.arraycopy(keyValues, 0, kv, 4, keyValues.length);
        // "C" is the audited status the comment above refers to.
        DynamicObject a = approval(billno, "C", kv);
        // This row ties bill, project, proposal stage and success status together. An audited bill
        // without it, such as notPassed in b4, is refused as not yet approved.
        Host.seed("pmas_prostatus", "proapproval", a, "project", project, "projectstage", stage, "projectstatus", succ);
        return a;
    }

    /**
     * Each call opens a fresh list with empty parameters, so tests seed their data before opening.
     */
    private static ListDriver open() {
        return Host.openList("pmas_pro_approval", new HashMap<>());
    }

    /**
     * Returns null when nothing was shown. Refusal tests check that shownForms is empty instead.
     */
    private static FormShowParameter last(ListDriver l) {
        List<FormShowParameter> shown = l.shownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /**
     * Reads only notifications; some refusals go to messages() instead, which the kanban and
     * change-leader tests read.
     */
    private static String lastTip(ListDriver l) {
        return l.notifications().isEmpty() ? null : l.notifications().get(l.notifications().size() - 1);
    }

    /**
     * Lets the primary-key assertions ignore the order in which rows are listed.
     */
    private static HashSet<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void b1_kindTreeAndListFilteredByNodeAndPermission() {
        // A child of kind, so the tree shows kind with sub beneath it and kind is no longer a
        // leaf.
        DynamicObject sub = Host.seed("bd_projectkind", "number", "K2", "name", "Kind two", "parent", kind);
        DynamicObject other = Host.seed("bos_org", "number", "O2", "name", "Org two");
        DynamicObject teamProject = Host.seed("bd_project", "number", "TP", "name", "Team project", "org", other);
        // Making the user a team member of a project in another org is what later brings bill B4
        // into the list.
        Host.seed("pmas_nowteam", "project", teamProject, "member", user);
        DynamicObject mine = approval("B1", "A");
        DynamicObject mineSub = approval("B2", "A", "kind", sub);
        DynamicObject foreign = approval("B3", "A", "org", other);
        DynamicObject team = approval("B4", "A", "org", other, "pro", teamProject);

        ListDriver l = open();
        TreeNode top = l.treeModel().getRoot().getChildren().get(0);
        assertEquals(String.valueOf(kind.getPkValue()), top.getId());
        assertEquals(String.valueOf(sub.getPkValue()), top.getChildren().get(0).getId());
        // At first only bills of the user's org are listed. Team bill B4 appears only after the
        // org filter below is emptied.
        assertEquals(set(mine.getPkValue(), mineSub.getPkValue()), new HashSet<>(l.pks()));

        // An empty org filter stores "true" under unuseorg and widens the list to bills of the
        // user's team projects. Bill B3 of the other org, with no team link, stays hidden.
        l.filterSearch("org.name", "");
        assertEquals("true", l.pageCache().get("unuseorg"));
        assertEquals(set(mine.getPkValue(), mineSub.getPkValue(), team.getPkValue()), new HashSet<>(l.pks()));
        assertFalse(l.pks().contains(foreign.getPkValue()));

        // Clicking a node stores its id under click_left_tree_node and narrows the list to bills
        // of that kind.
        l.treeNodeClick(String.valueOf(sub.getPkValue()));
        assertEquals(String.valueOf(sub.getPkValue()), l.pageCache().get("click_left_tree_node"));
        assertEquals(Arrays.asList(mineSub.getPkValue()), l.pks());

        // After sub is disabled, a search resets the clicked node to the root. The rebuilt tree
        // gives kind null children, not an empty list.
        sub.set("enable", "0");
        Host.save(sub);
        l.search("Kind");
        assertEquals(TreeModel.ROOT_ID, l.pageCache().get("click_left_tree_node"));
        assertNull(l.treeModel().getRoot().getChildren().get(0).getChildren());
    }

    @Test
    void b1_superUserIsNotFilteredByPermission() {
        // The super permission lifts the org restriction. The org chosen in the filter is cached
        // as a string under CLICK_ORG.
        Host.seed("perm_userperm", "user", user, "kind", "super");
        DynamicObject other = Host.seed("bos_org", "number", "O2", "name", "Org two");
        DynamicObject foreign = approval("B3", "A", "org", other);
        ListDriver l = open();
        l.filterSearch("org.name", other.getPkValue());
        assertEquals(String.valueOf(other.getPkValue()), l.pageCache().get("CLICK_ORG"));
        assertEquals(Arrays.asList(foreign.getPkValue()), l.pks());
    }

    @Test
    void b2_newOnLeafKindOpensBillOfItsBillType() {
        DynamicObject type = Host.seed("bos_billtype", "number", "BT1", "name", "Approval type");
        // This setting has no enable value and new still succeeds; the next test shows that enable
        // "0" is refused.
        Host.seed("pmbs_prokindctrlsetting", "projectkind", kind, "probilltype", type);
        ListDriver l = open();
        // kind has no child here, so it is a leaf node and new is accepted.
        l.treeNodeClick(String.valueOf(kind.getPkValue()));
        assertTrue(l.invoke("new").isSuccess());
        BillShowParameter shown = (BillShowParameter) last(l);
        assertEquals("pmas_pro_approval", shown.getFormId());
        assertEquals(String.valueOf(type.getPkValue()), shown.getBillTypeId());
        // After a successful new, the projectKindSetting cache entry is empty.
        assertNull(l.pageCache().get("projectKindSetting"));
    }

    @Test
    void b2_newRefusedOnRootGroupOrKindWithoutEnabledSetting() {
        DynamicObject sub = Host.seed("bd_projectkind", "number", "K2", "name", "Kind two", "parent", kind);
        ListDriver l = open();
        // With no node clicked, new is refused with the select-a-detail-node tip.
        assertFalse(l.invoke("new").isSuccess());
        assertEquals(Arrays.asList("请选择项目分类明细节点。"), l.notifications());

        // kind now has sub as a child, so it counts as a group and gets the same tip a second
        // time.
        l.treeNodeClick(String.valueOf(kind.getPkValue()));
        assertFalse(l.invoke("new").isSuccess());
        assertEquals(Arrays.asList("请选择项目分类明细节点。", "请选择项目分类明细节点。"), l.notifications());

        // sub is a leaf without any control setting, so the tip names the kind and asks for a
        // setting.
        l.treeNodeClick(String.valueOf(sub.getPkValue()));
        assertFalse(l.invoke("new").isSuccess());
        assertEquals("请对Kind two进行项目分类管控设置，再进行操作。", lastTip(l));

        Host.seed("pmbs_prokindctrlsetting", "projectkind", sub, "enable", "0");
        // A setting that exists but has enable "0" gives a different tip. None of the four
        // attempts opened a form.
        assertFalse(l.invoke("new").isSuccess());
        assertEquals("请启用“Kind two”分类管控设置后再进行操作。", lastTip(l));
        assertTrue(l.shownForms().isEmpty());
    }

    /**
     * Adds one must-input row to entryentity_dynamic, keyed "f" plus the name, and saves the bill.
     * The returned object is the saved bill. Callers use type "03" with an empty value, and "02"
     * with "0" or "12".
     */
    private DynamicObject dynamicField(DynamicObject a, String type, String name, String value) {
        DynamicObject row = a.getDynamicObjectCollection("entryentity_dynamic").addNew();
        row.set("fieldkey", "f" + name);
        row.set("fieldname", name);
        row.set("fieldtype", type);
        row.set("fieldvalue", value);
        row.set("ismustinput", true);
        return Host.save(a);
    }

    @Test
    void b3_submitFillsReportOrgAndStopsOnEmptyMustInputField() {
        DynamicObject upper = Host.seed("bos_org", "number", "UP", "name", "Upper");
        // Maps kind, declared by org, to report org upper for approval bills.
        DynamicObject config = Host.seed("pmbs_reportconfig", "billform", "pmas_pro_approval");
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("projectkind", kind);
        row.set("reportorg", upper);
        row.getDynamicObjectCollection("declarateorg").addNew().set("fbasedataid", org);
        Host.save(config);
        // needapproval is set and the must-input Address field is left empty.
        DynamicObject a = dynamicField(approval("B1", "A", "needapproval", true), "03", "Address", "");

        ListDriver l = open().select(a.getPkValue());
        assertFalse(l.invoke("submit").isSuccess());
        assertEquals("请填写编号为“B1”的表单的“Address”。", lastTip(l));
        // The stored bill already carries report org upper while its status is still "A". So the
        // report org is filled and saved before the empty field stops submit.
        DynamicObject stored = Host.load("pmas_pro_approval", a.getPkValue());
        assertEquals(upper.getPkValue(), stored.getDynamicObject("reportorg").getPkValue());
        assertEquals("A", stored.getString("billstatus"));
    }

    /** A draft the submit op plug-ins accept: project control view, creating org, no budget control, a leader in the team. */
    private DynamicObject submittable() {
        // A control view for bd_project, with org as a control unit in that view, lets the submit
        // plug-ins resolve the creating org.
        DynamicObject view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        Host.seed("bos_org_structure", "view", view, "org", org, "isctrlunit", true);
        DynamicObject role = Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
        // NOTCONTROL budget mode keeps budget checks out of submit.
        DynamicObject a = approval("B1", "A", "billname", "Bridge", "syscreateorg", org, "budgetcontrolmode", "NOTCONTROL");
        // A team row with ischarge set supplies the leader. The row is not saved here;
        // dynamicField's save stores it with the bill.
        DynamicObject lead = a.getDynamicObjectCollection("proappteamentity").addNew();
        lead.set("teamuser", user);
        lead.set("teamrole", role);
        lead.set("ischarge", true);
        return a;
    }

    @Test
    void b3_zeroNumberFieldStopsSubmitAndFilledOnePasses() {
        // For type "02", the value "0" counts as not filled, just like the empty text in the test
        // above.
        DynamicObject a = dynamicField(submittable(), "02", "Area", "0");
        ListDriver l = open().select(a.getPkValue());
        assertFalse(l.invoke("submit").isSuccess());
        assertEquals("请填写编号为“B1”的表单的“Area”。", lastTip(l));

        // Changing the value to "12" and saving lets the same list submit again, and the bill
        // moves from "A" to "B".
        a.getDynamicObjectCollection("entryentity_dynamic").get(0).set("fieldvalue", "12");
        Host.save(a);
        OperationResult r = l.invoke("submit");
        // Passing r.toString() as the failure message shows why submit failed, if it does.
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("B", Host.load("pmas_pro_approval", a.getPkValue()).getString("billstatus"));
    }

    @Test
    void b4_kanbanOfPassedProject() {
        DynamicObject a = passed("B1");
        ListDriver l = open().select(a.getPkValue());
        l.invoke("prokanban");
        FormShowParameter shown = last(l);
        assertEquals("pmba_projectkanban", shown.getFormId());
        // The kanban receives the approval's key as a string, in a new main tab.
        assertEquals(String.valueOf(a.getPkValue()), shown.getCustomParam("proAppId"));
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void b4_kanbanRefusedUnauditedUnapprovedOrNotPassed() {
        // Checks run in this order: draft bill, audited bill with no status record, then passed
        // bill whose approval is still ONGOING.
        DynamicObject draft = approval("B1", "B");
        DynamicObject notPassed = approval("B2", "C");
        DynamicObject unapproved = passed("B3", "needapproval", true, "approvalstatus", "ONGOING");
        ListDriver l = open().select(draft.getPkValue());
        assertFalse(l.invoke("prokanban").isSuccess());
        // The unaudited refusal goes to messages(), while the other two come as tips.
        assertEquals(Arrays.asList("单据未审核，无法查看项目看板。"), l.messages());
        l.select(notPassed.getPkValue()).invoke("prokanban");
        assertEquals("项目暂未立项，无项目看板。", lastTip(l));
        l.select(unapproved.getPkValue()).invoke("prokanban");
        assertEquals("需要核准通过才能查看项目看板。", lastTip(l));
        assertTrue(l.shownForms().isEmpty());
    }

    private DynamicObject adjust(DynamicObject a, String status, int version) {
        // Adjustments attach to the bill's project; the version is stored as a BigDecimal.
        return Host.seed("pmas_pro_approvaladjust", "pro", a.getDynamicObject("pro"), "billstatus", status,
                "version", new BigDecimal(version));
    }

    @Test
    void b4_adjustmentStartsFromLatestAuditedVersion() {
        DynamicObject a = passed("B1");
        // With audited versions 1 and 2, the form opens from v2, the highest audited version.
        adjust(a, "C", 1);
        DynamicObject v2 = adjust(a, "C", 2);
        ListDriver l = open().select(a.getPkValue());
        l.invoke("appadjust");
        FormShowParameter shown = last(l);
        assertEquals("pmas_pro_approvaladjust", shown.getFormId());
        assertEquals(v2.getPkValue(), shown.getCustomParam("proAdjustId"));
        assertEquals(a.getPkValue(), shown.getCustomParam("projApprovalId"));
    }

    @Test
    void b4_adjustmentRefusedWhileOneIsOpenOrNotPassed() {
        DynamicObject a = passed("B1");
        // An adjustment in status "B" counts as open and blocks a new one.
        adjust(a, "B", 1);
        DynamicObject draft = approval("B2", "A");
        ListDriver l = open().select(a.getPkValue());
        assertFalse(l.invoke("appadjust").isSuccess());
        assertEquals("当前项目存在未审批的调整记录，请勿重复调整。", lastTip(l));
        // A plain draft has no project or status record, so appadjust and adjustrecord each refuse
        // it with their own tip.
        assertFalse(l.select(draft.getPkValue()).invoke("appadjust").isSuccess());
        assertEquals("该项目暂未立项通过，无法进行调整。", lastTip(l));
        assertFalse(l.select(draft.getPkValue()).invoke("adjustrecord").isSuccess());
        assertEquals("项目未立项通过，无调整记录。", lastTip(l));
        assertTrue(l.shownForms().isEmpty());
    }

    @Test
    void b4_adjustmentRecordsListOfTheProject() {
        DynamicObject a = passed("B1");
        Object pro = a.getDynamicObject("pro").getPkValue();
        ListDriver l = open().select(a.getPkValue());
        l.invoke("adjustrecord");
        // The records open as a generic bos_list of adjustment bills in the sub main tab, filtered
        // on the project's key.
        ListShowParameter shown = (ListShowParameter) last(l);
        assertEquals("bos_list", shown.getFormId());
        assertEquals("pmas_pro_approvaladjust", shown.getBillFormId());
        assertEquals(pro, shown.getCustomParam("projectId"));
        assertEquals("_submaintab_", shown.getOpenStyle().getTargetKey());
        assertEquals("[(pro = " + pro + ")]", shown.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void b5_changeLeaderOpensLeaderFormAfterOperation() {
        DynamicObject a = passed("B1");
        ListDriver l = open().select(a.getPkValue());
        // The operation result succeeds first, and the modal leader form then receives both the
        // approval key and the project key.
        assertTrue(l.invoke("callchangeleader").isSuccess());
        FormShowParameter shown = last(l);
        assertEquals("pmas_changeproleader", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(a.getPkValue(), shown.getCustomParam("projApprovalID"));
        assertEquals(a.getDynamicObject("pro").getPkValue(), shown.getCustomParam("projectID"));
    }

    @Test
    void b5_changeLeaderRefusedWithoutSelectedRow() {
        passed("B1");
        // Calling select with no keys clears the selection; the refusal message only needs to
        // start with the select-one-project text.
        ListDriver l = open().select();
        assertFalse(l.invoke("callchangeleader").isSuccess());
        assertTrue(l.messages().get(0).startsWith("请选择单个项目进行操作"));
    }

    @Test
    void b5_changeLeaderRefusedForUnauditedBillOrOpenTeam() {
        DynamicObject a = passed("B1");
        // A team bill T1 in status "B" for the passed project blocks the change, and its number
        // appears in the message.
        Host.seed("pmas_team", "billno", "T1", "project", a.getDynamicObject("pro"), "billstatus", "B");
        DynamicObject submitted = approval("B2", "B");
        ListDriver l = open().select(submitted.getPkValue());
        assertFalse(l.invoke("callchangeleader").isSuccess());
        // Messages accumulate across calls, so the second refusal is read at index 1.
        assertEquals("单据状态为“已提交”，无法更改责任人。", l.messages().get(0));
        assertFalse(l.select(a.getPkValue()).invoke("callchangeleader").isSuccess());
        assertEquals("存在项目团队编制或审核中的单据“T1”，请等待审核通过后再变更项目负责人。", l.messages().get(1));
        assertTrue(l.shownForms().isEmpty());
    }

    @Test
    void b6_approvalOpensTheBillToApprove() {
        DynamicObject a = approval("B1", "B");
        ListDriver l = open().select(a.getPkValue());
        // A bill in status "B" opens on its own key, with "approval" passed as the operation
        // parameter.
        assertTrue(l.invoke("approval").isSuccess());
        BillShowParameter shown = (BillShowParameter) last(l);
        assertEquals("pmas_pro_approval", shown.getFormId());
        assertEquals(a.getPkValue(), shown.getPkId());
        assertEquals("approval", shown.getCustomParam("operation"));
    }

    @Test
    void b6_approvalOfTwoRowsRefused() {
        DynamicObject a = approval("B1", "B");
        DynamicObject b = approval("B2", "B");
        // Two selected rows are refused before any form opens.
        ListDriver l = open().select(a.getPkValue(), b.getPkValue());
        assertFalse(l.invoke("approval").isSuccess());
        assertEquals("只能对一个项目进行核准操作，请确保只选择一条记录。", lastTip(l));
        assertTrue(l.shownForms().isEmpty());
    }

    private DynamicObject supervision(DynamicObject a, String status, boolean latest) {
        // Supervision rows attach to the project; latestversion marks the current audited one.
        return Host.seed("pmas_projectsupervision", "project", a.getDynamicObject("pro"), "billstatus", status,
                "latestversion", latest);
    }

    @Test
    void b7_adjustSupervisionOpensNewAuditedOrDraftRecord() {
        DynamicObject a = passed("B1");
        ListDriver l = open().select(a.getPkValue());
        l.invoke("adjustsupervision");
        FormShowParameter shown = last(l);
        assertEquals("pmas_projectsupervision", shown.getFormId());
        assertEquals(a.getDynamicObject("pro").getPkValue(), shown.getCustomParam("projectId"));
        assertEquals(org.getPkValue(), shown.getCustomParam("orgId"));
        assertEquals(kind.getPkValue(), shown.getCustomParam("projectkind"));

        // Once an audited latest row exists, its key is passed as the "id" parameter.
        DynamicObject audited = supervision(a, "C", true);
        l.invoke("adjustsupervision");
        assertEquals(audited.getPkValue(), last(l).getCustomParam("id"));

        // A draft row is opened directly by its key.
        DynamicObject draft = supervision(a, "A", false);
        l.invoke("adjustsupervision");
        assertEquals(draft.getPkValue(), ((BillShowParameter) last(l)).getPkId());

        // A row in status "B" blocks the operation even though the draft still exists, so no
        // fourth form opens and the count stays at 3.
        supervision(a, "B", false);
        l.invoke("adjustsupervision");
        assertEquals(3, l.shownForms().size());
        assertEquals("当前项目存在未审批的调整记录，请勿重复调整。", lastTip(l));
    }

    @Test
    void b7_closedOrNotPassedProjectCannotAdjustSupervision() {
        DynamicObject closed = Host.seed("bd_projectstatus", "id", 1050L, "number", "FINANCIALCLOSURE_S", "name", "财务关闭");
        DynamicObject a = passed("B1", "prostatus", closed);
        // This draft carries the success status on the bill but has no project or status record,
        // and it is still refused.
        DynamicObject draft = approval("B2", "A", "prostatus", succ);
        ListDriver l = open();
        l.invoke("adjustsupervision");
        // With no row selected, the tip asks the user to choose data.
        assertEquals("请选择要操作的数据。", lastTip(l));
        l.select(a.getPkValue()).invoke("adjustsupervision");
        // The tip quotes the name of the project status, taken from the closed status row.
        assertEquals("项目“财务关闭”无法进行“工作督导”调整。", lastTip(l));
        l.select(draft.getPkValue()).invoke("adjustsupervision");
        assertEquals("项目未立项通过，无法进行“工作督导”调整。", lastTip(l));
        l.invoke("viewadjustsupervision");
        assertEquals("该项目暂未立项通过，无法查看调整记录。", lastTip(l));
        assertTrue(l.shownForms().isEmpty());
    }

    @Test
    void b7_viewSupervisionRecordsOfTheProject() {
        DynamicObject a = passed("B1");
        Object pro = a.getDynamicObject("pro").getPkValue();
        ListDriver l = open().select(a.getPkValue());
        l.invoke("viewadjustsupervision");
        ListShowParameter shown = (ListShowParameter) last(l);
        assertEquals("pmas_projectsupervision", shown.getBillFormId());
        assertEquals(String.valueOf(pro), shown.getCustomParam("project"));
        assertEquals(String.valueOf(kind.getPkValue()), shown.getCustomParam("projectkind"));
        // Here the filter is on project.id and is read through allFilters; the project and kind
        // keys are passed as strings.
        assertEquals("[(project.id = " + pro + ")]", shown.getListFilterParameter().allFilters().toString());
    }

    @Test
    void b8_quickStartExpenseBillsForTheProject() {
        DynamicObject a = passed("B1");
        Object pro = a.getDynamicObject("pro").getPkValue();
        ListDriver l = open().select(a.getPkValue());
        // Each entry holds an operation key, the expense form it opens, and the app parameter:
        // "tra" for travel, "exp" for the rest.
        String[][] ops = {{"biz_travel_apply", "er_tripreqbill", "tra"}, {"biz_travel_apply_loan", "er_tripreqbill", "tra"},
            {"biz_travel_reimburse", "er_tripreimbursebill", "tra"}, {"cost_apply", "er_dailyapplybill", "exp"},
            {"loan", "er_dailyloanbill", "exp"}, {"cost_reimburse", "er_dailyreimbursebill", "exp"},
            {"corporate_reimburse", "er_publicreimbursebill", "exp"}};
        // Each operation opens exactly one form, so shownForms indices follow the order of this
        // array.
        for (String[] op : ops) {
            l.invoke(op[0]);
            FormShowParameter shown = last(l);
            assertEquals(op[1], shown.getFormId(), op[0]);
            assertEquals(pro, shown.getCustomParam("project"));
            assertEquals(op[2], shown.getCustomParam("app"));
        }
        // Only the loan variant of the travel apply, at index 1, sets isloan; the plain apply at
        // index 0 leaves it null.
        assertEquals(Boolean.TRUE, l.shownForms().get(1).getCustomParam("isloan"));
        assertNull(l.shownForms().get(0).getCustomParam("isloan"));
    }

    @Test
    void b8_quickStartRefusedForManyRowsUnauditedOrClosedProject() {
        DynamicObject closed = Host.seed("bd_projectstatus", "id", 1050L, "number", "FINANCIALCLOSURE_S", "name", "财务关闭");
        DynamicObject a = passed("B1");
        DynamicObject project = a.getDynamicObject("pro");
        DynamicObject draft = approval("B2", "A");
        ListDriver l = open().select(a.getPkValue(), draft.getPkValue());
        // These refusals are thrown as KDBizException rather than shown as tips. The checks run in
        // order: several rows, then an unaudited bill, then a closed project.
        assertEquals("无法同时选择多行数据。", assertThrows(KDBizException.class, () -> l.invoke("loan")).getMessage());
        l.select(draft.getPkValue());
        assertEquals("请选择单据状态为已审核的数据。", assertThrows(KDBizException.class, () -> l.invoke("loan")).getMessage());
        // The closed status is set on the project itself, not on the approval bill, and the
        // message names the project.
        project.set("prostatus", closed);
        Host.save(project);
        l.select(a.getPkValue());
        assertEquals("项目“Project B1”的状态已为财务关闭，无法借款。",
            assertThrows(KDBizException.class, () -> l.invoke("loan")).getMessage());
        assertTrue(l.shownForms().isEmpty());
    }

    @Test
    void b9_exportLeavesOutHiddenSupervisionRows() {
        DynamicObject a = approval("B1", "C");
        a.getDynamicObjectCollection("workentity").addNew().set("workitem", "Shown");
        // The second row is flagged hiddendata, and export drops it.
        a.getDynamicObjectCollection("workentity").addNew().set("hiddendata", true);
        Host.save(a);
        DynamicObject[] exported = open().export();
        // B1 is the only bill seeded, so it is the first exported object.
        assertEquals(1, exported[0].getDynamicObjectCollection("workentity").size());
        assertEquals("Shown", exported[0].getDynamicObjectCollection("workentity").get(0).getString("workitem"));
    }
}
