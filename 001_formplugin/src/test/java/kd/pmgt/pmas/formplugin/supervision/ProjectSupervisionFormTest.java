/*
 * Exercises the pmas_projectsupervision bill form, which holds per-stage work items and optional
 * key-property conditions. Before each test, seed builds an org, a logged-in user, a project kind,
 * a project, two stages and a configurable supervision property. audited() stores a latest audited
 * version 1.0 bill, and newBill() opens a new bill in project context with one row per stage
 * given. column() flattens one entry field to text so that row order and content can be compared
 * as lists. The tests cover revision copying, first-version defaults, duplicate checks and row
 * moves within a stage, the stage picker, the key-property dialog and JSON storage, and import
 * from the project-kind control setting.
 */
package kd.pmgt.pmas.formplugin.supervision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;

class ProjectSupervisionFormTest {
    private static final String FORM = "pmas_projectsupervision";
    private static final String ENTRY = "supervisionentry";
    private DynamicObject org;
    private DynamicObject kind;
    private DynamicObject project;
    private DynamicObject design;
    private DynamicObject build;
    private DynamicObject configurable;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User").getLong("id"), org.getLong("id"));
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Roads");
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org, "group", kind);
        design = Host.seed("pmbs_projectstage", "number", "S1", "name", "Design");
        build = Host.seed("pmbs_projectstage", "number", "S2", "name", "Build");
        configurable = Host.seed("pmbs_spvprop", "number", "B1", "name", "Contract", "configurable", true);
    }

    /**
     * Saves a property model holding only a description and returns its id, which tests store as
     * text in keypropertyid or keypropconfigid.
     */
    private static Long config(String desc) {
        SupervisePropModel model = new SupervisePropModel();
        model.setPropDesc(desc);
        return SupervisionPropDBHelper.save(model);
    }

    /** An audited latest version of the project's supervision with one row per stage given (work items w1, w2, ...). */
    private DynamicObject audited(DynamicObject... stages) {
        // Version 1.0 with latestversion true and billstatus C is the state the form treats as the
        // latest audited version.
        DynamicObject bill = Host.seed(FORM, "billno", "SV1", "project", project, "projectkind", kind, "createorg", org,
                "version", new BigDecimal("1.0"), "latestversion", true, "billstatus", "C");
        for (int i = 0; i < stages.length; i++) {
            DynamicObject row = bill.getDynamicObjectCollection(ENTRY).addNew();
            row.set("projectstage", stages[i]);
            row.set("workitem", "w" + (i + 1));
        }
        return Host.save(bill);
    }

    private FormDriver newBill(DynamicObject... stages) {
        // Rows are created through the model but filled through the driver's set, so the field
        // change handling runs; work items are named by position, so stages (design, build) give
        // w1, w2.
        FormDriver f = Host.openNew(FORM, params("projectId", project.getPkValue(), "projectkind", kind.getPkValue()));
        for (int i = 0; i < stages.length; i++) {
            f.model().createNewEntryRow(ENTRY);
            f.set(ENTRY, i, "projectstage", stages[i]);
            f.set(ENTRY, i, "workitem", "w" + (i + 1));
        }
        return f;
    }

    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments are read in key/value pairs; an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static List<String> column(FormDriver f, String key) {
        return f.model().getEntryEntity(ENTRY).stream().map(r -> {
            Object v = r.get(key);
            // Reference fields are shown by their name and other fields through getString; null
            // becomes "" so an empty cell compares as "", e.g. a row with design gives "Design".
            String text = v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : r.getString(key);
            return text == null ? "" : text;
        }).collect(Collectors.toList());
    }

    @Test
    void k1_revisionCopiesLatestVersionAndShowsKeyProperties() {
        DynamicObject old = audited(design, build);
        // Only row 0 gets a stored config, so the copied key-property column is expected as
        // ["Amount > 100", ""].
        old.getDynamicObjectCollection(ENTRY).get(0).set("keypropertyid", config("Amount > 100").toString());
        Host.save(old);
        AttachmentServiceHelper.upload(FORM, old.getPkValue(), "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("name", "plan.pdf")));
        // Opening a new bill with id starts a revision: version 1.0 becomes 2, latestversion stays
        // true, the attachment is copied to the new bill's key and createorg is locked.
        FormDriver f = Host.openNew(FORM, params("id", old.getPkValue()));
        DynamicObject bill = f.model().getDataEntity();
        assertEquals("plan.pdf", AttachmentServiceHelper.getAttachments(FORM, bill.getPkValue(), "attachmentpanel").get(0).get("name"));
        assertEquals(project.getPkValue(), bill.getDynamicObject("project").getPkValue());
        assertEquals(kind.getPkValue(), bill.getDynamicObject("projectkind").getPkValue());
        assertEquals(0, new BigDecimal("2").compareTo(bill.getBigDecimal("version")));
        assertTrue(bill.getBoolean("latestversion"));
        assertEquals(Arrays.asList("w1", "w2"), column(f, "workitem"));
        assertEquals(Arrays.asList("Amount > 100", ""), column(f, "keypropconfig"));
        assertEquals(org.getPkValue(), bill.getDynamicObject("createorg").getPkValue());
        assertTrue(f.locked("createorg"));
    }

    @Test
    void k1_firstVersionFromProjectContextOrLatestAudited() {
        DynamicObject other = Host.seed("bos_org", "number", "O2", "name", "Other");
        // projectId is given here as a string and must still resolve; orgId sets org, and the
        // first version is 1 with no rows.
        FormDriver first = Host.openNew(FORM, params("projectId", project.getPkValue().toString(),
                "projectkind", kind.getPkValue(), "orgId", other.getPkValue()));
        DynamicObject bill = first.model().getDataEntity();
        assertEquals(project.getPkValue(), bill.getDynamicObject("project").getPkValue());
        assertEquals(other.getPkValue(), bill.getDynamicObject("org").getPkValue());
        assertTrue(bill.getBoolean("latestversion"));
        assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("version")));
        assertEquals(0, first.model().getEntryRowCount(ENTRY));
        // Once an audited latest version exists, a new bill opened from project context copies its
        // rows and becomes version 2.
        audited(build);
        FormDriver next = newBill();
        assertEquals(Collections.singletonList("Build"), column(next, "projectstage"));
        assertEquals(0, new BigDecimal("2").compareTo(next.model().getDataEntity().getBigDecimal("version")));
    }

    @Test
    void k1_saveRefusesDuplicateWorkItemsOfAStage() {
        FormDriver f = newBill(design, design, build);
        // Setting row 1 to w1 duplicates row 0 within Design and notifies at once; the failing
        // save adds the second notice.
        f.set(ENTRY, 1, "workitem", "w1");
        assertEquals("项目阶段“Design”存在同名工作项，请重新输入。", f.notifications().get(0));
        assertFalse(f.invoke("save").isSuccess());
        assertEquals(2, f.notifications().size());
        // A further edit while the Design duplicate remains adds a third notice. After row 1
        // becomes w2, save succeeds even though Build also has w1, because duplicates are only
        // checked within a stage.
        f.set(ENTRY, 2, "workitem", "w1");
        assertEquals(3, f.notifications().size());
        f.set(ENTRY, 1, "workitem", "w2");
        assertTrue(f.invoke("save").isSuccess());
    }

    @Test
    void k1_saveStoresKeyPropertyConfigs() {
        FormDriver f = newBill(design);
        SupervisePropModel model = new SupervisePropModel();
        model.setPropDesc("Signed");
        // The JSON of a property model placed in keypropconfigjson is expected to be saved as a
        // config whose id ends up in keypropertyid.
        f.model().setValue("keypropconfigjson", JSON.toJSONString(model), 0);
        assertTrue(f.invoke("save").isSuccess());
        DynamicObject row = Host.load(FORM, f.model().getDataEntity().getPkValue()).getDynamicObjectCollection(ENTRY).get(0);
        assertEquals("Signed", SupervisionPropDBHelper.getById(Long.valueOf(row.getString("keypropertyid"))).getPropDesc());
    }

    @Test
    void k1_stageRowsFromProjectStages() {
        // Only design and build are linked to the project, so the picker must list those two and
        // not the unlinked S3 stage.
        Host.seed("pmas_prostatus", "project", project, "projectstage", design);
        Host.seed("pmas_prostatus", "project", project, "projectstage", build);
        Host.seed("pmbs_projectstage", "number", "S3", "name", "Close");
        FormDriver f = newBill(build);
        f.invoke("newsupentry");
        ListShowParameter picker = (ListShowParameter) f.shownForms().get(0);
        assertEquals("bos_listf7", picker.getFormId());
        assertTrue(picker.isMultiSelect());
        ListDriver stages = ListDriver.open(picker);
        assertEquals(Arrays.asList(design.getPkValue(), build.getPkValue()), stages.pks());
        // Returning both picked stages adds empty-work-item rows, expected grouped as Build,
        // Build, Design after the existing Build row.
        f.closeChild("projectstageback", stages.rows());
        assertEquals(Arrays.asList("Build", "Build", "Design"), column(f, "projectstage"));
        assertEquals(Arrays.asList("w1", "", ""), column(f, "workitem"));
    }

    @Test
    void k1_stageRowsNeedProject() {
        // Without params there is no project, so newsupentry fails and no picker is shown.
        FormDriver f = Host.openNew(FORM, null);
        assertFalse(f.invoke("newsupentry").isSuccess());
        assertEquals("请选择项目。", f.notifications().get(0));
        assertTrue(f.shownForms().isEmpty());
    }

    @Test
    void k1_rowsMoveAndInsertWithinTheirStage() {
        FormDriver f = newBill(design, design, build);
        // Rows are Design w1, Design w2, Build w3; moving row 1 up swaps it with row 0.
        f.selectRows(ENTRY, 1);
        f.invoke("domoveentryup");
        assertEquals(Arrays.asList("w2", "w1", "w3"), column(f, "workitem"));
        // Row 1 is now the last Design row and row 2 the first Build row, so both moves are
        // refused, order stays put, and two notices name the stages.
        f.selectRows(ENTRY, 1);
        f.invoke("domoveentrydown");
        f.selectRows(ENTRY, 2);
        f.invoke("domoveentryup");
        assertEquals(Arrays.asList("w2", "w1", "w3"), column(f, "workitem"));
        assertEquals(Arrays.asList("该行已是“Design”的最后一行，无法下移。", "该行已是“Build”的首行，无法上移。"), f.notifications());
        // Inserting at row 0 adds a Design row, giving four rows with three in Design.
        f.selectRows(ENTRY, 0);
        f.invoke("doinsertspventry");
        assertEquals(Arrays.asList("Design", "Design", "Design", "Build"), column(f, "projectstage"));
        // With no row selected a move gives the "select a row" notice as the third notification.
        f.selectRows(ENTRY);
        f.invoke("domoveentryup");
        assertEquals("请选中要执行的分录行。", f.notifications().get(2));
    }

    @Test
    void k1_severalSelectedRowsMoveTogether() {
        FormDriver f = newBill(design, design, design, build);
        // Rows 1 and 2 move up as a block past row 0: w1, w2, w3, w4 becomes w2, w3, w1, w4.
        f.selectRows(ENTRY, 1, 2);
        f.invoke("domoveentryup");
        assertEquals(Arrays.asList("w2", "w3", "w1", "w4"), column(f, "workitem"));
    }

    @Test
    void k1_keyPropertySetupOpensConditionFormAndTakesItsResult() {
        FormDriver f = newBill(design);
        f.set(ENTRY, 0, "sysbill", configurable);
        // Clicking the cell opens the condition form with the property bill key, the project key
        // as a string and editing enabled as "true".
        f.click("keypropconfig");
        FormShowParameter shown = f.shownForms().get(0);
        assertEquals("pmbs_supervisepropcond", shown.getFormId());
        assertEquals(configurable.getPkValue(), shown.getCustomParam("spv_prop_bill_pk"));
        assertEquals(project.getPkValue().toString(), shown.getCustomParam("spv_project_id"));
        assertEquals("true", shown.getCustomParam("spv_enable_update"));
        SupervisePropModel model = new SupervisePropModel();
        model.setPropDesc("Amount > 100");
        // Closing the dialog with a row carrying the model writes its description to keypropconfig
        // and its JSON to keypropconfigjson.
        f.closeChild("keypropconfig", new ListSelectedRowCollection(Collections.singletonList(new ListSelectedRow(model))));
        assertEquals("Amount > 100", f.model().getValue("keypropconfig", 0));
        assertEquals("Amount > 100", JSON.parseObject((String) f.model().getValue("keypropconfigjson", 0), SupervisePropModel.class).getPropDesc());
        // The hyperlink on a configured cell reopens the dialog with editing disabled ("false").
        f.hyperlink("keypropconfig", 0);
        assertEquals("false", f.shownForms().get(1).getCustomParam("spv_enable_update"));
    }

    @Test
    void k1_keyPropertySetupNeedsConfigurableSystemBill() {
        FormDriver f = newBill(design);
        f.selectRows(ENTRY, 0);
        // With no system bill set on the row, clicking the cell throws KDBizException.
        assertThrows(KDBizException.class, () -> f.click("keypropconfig"));
        // A non-configurable property gives a notice naming its system bill (Invoice) and opens
        // nothing.
        DynamicObject fixed = Host.seed("pmbs_spvprop", "number", "B2", "name", "Fixed", "configurable", false,
                "sysbill", Host.seed("bos_assistantdata_detail", "number", "D1", "name", "Invoice"));
        f.set(ENTRY, 0, "sysbill", fixed);
        f.click("keypropconfig");
        assertEquals("Invoice单据暂不支持设置关键属性。", f.notifications().get(0));
        assertTrue(f.shownForms().isEmpty());
    }

    @Test
    void k1_importKindTemplateAfterConfirm() {
        // A control setting for the project kind with one Design/survey row and a stored config
        // acts as the import template.
        DynamicObject setting = Host.seed("pmbs_prokindctrlsetting", "number", "C1", "name", "Setting", "projectkind", kind);
        DynamicObject row = setting.getDynamicObjectCollection("spventryentity").addNew();
        row.set("spvprojectstage", design);
        row.set("workitem", "survey");
        row.set("keypropconfigid", config("Signed").toString());
        Host.save(setting);
        FormDriver f = newBill(build);
        // Import first asks for confirmation; rows stay unchanged until Yes, then the template
        // replaces them, so w1 is gone.
        f.invoke("improtprojectkind");
        assertEquals(Arrays.asList("w1"), column(f, "workitem"));
        f.confirm("improtprojectkindcallback", MessageBoxResult.Yes);
        assertEquals(Arrays.asList("survey"), column(f, "workitem"));
        assertEquals(Arrays.asList("Signed"), column(f, "keypropconfig"));
        assertEquals("项目分类督导已成功引入。", f.notifications().get(0));
    }

    @Test
    void k1_importKindWithoutControlSettingTellsTheUser() {
        // Without a control setting for the kind, import only notifies and keeps the existing
        // rows.
        FormDriver f = newBill(build);
        f.invoke("improtprojectkind");
        assertEquals("项目分类未设置“项目阶段工作督导”。", f.notifications().get(0));
        assertEquals(Arrays.asList("w1"), column(f, "workitem"));
    }

    @Test
    void k1_systemBillChangeTakesStageAboveAndClearsKeyProperty() {
        FormDriver f = newBill(design);
        // Key-property fields on the new row are set directly in the model; choosing a system bill
        // then copies the stage from the row above and clears both key-property fields.
        f.model().createNewEntryRow(ENTRY);
        f.model().setValue("keypropconfig", "old", 1);
        f.model().setValue("keypropertyid", "5", 1);
        f.set(ENTRY, 1, "sysbill", configurable);
        assertEquals(Arrays.asList("Design", "Design"), column(f, "projectstage"));
        assertEquals(Arrays.asList("", ""), column(f, "keypropconfig"));
        assertNull(f.model().getValue("keypropconfigjson", 1));
        // After closing, the model is expected to report no unsaved changes.
        f.close();
        assertFalse(f.model().getDataChanged());
    }
}
