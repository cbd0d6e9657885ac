// Excel import of project team members: opens the import page, checks the rows read from the sheet, writes the good ones into the bill's team entry and hands back the failed ones as a workbook.
package kd.pmgt.pmas.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * All members are static. The three finish entry points differ only in the EntryKeys set they pass
 * and in whether the entry is emptied first. All of them run the private finish pipeline: check
 * each sheet row, collect the good ones, write them, then report the counts or download the
 * failures.
 */
public class ImportProjTeamUtils {

    /**
     * JSON key under which finish stores a failed row's error messages, joined by spaces, before
     * the row goes into the failure workbook.
     */
    private static final String FAIL_MSG = "failmsg";

    private ImportProjTeamUtils() {
    }

    /** Field keys of one team entry: entry, member, role, phone, note, org, company (null when the entry has none). */
    private static final class EntryKeys {
        final String entry;
        final String member;
        final String role;
        final String telNo;
        final String note;
        final String org;
        final String company;

        EntryKeys(String entry, String member, String role, String telNo, String note, String org, String company) {
            this.entry = entry;
            this.member = member;
            this.role = role;
            this.telNo = telNo;
            this.note = note;
            this.org = org;
            this.company = company;
        }
    }

    /** The approval's team entry. */
    private static final EntryKeys APP_KEYS = new EntryKeys("proappteamentity", "teamuser", "teamrole", "teamtelno",
        "teamdescription", "teamorg", "teamcompany");

    /** The add-member application's entry. */
    private static final EntryKeys ADD_KEYS = new EntryKeys("tmemberentry", "member", "role", "telno", "note",
        "insideorg", "insidecompany");

    /** The team adjustment's change entry. */
    private static final EntryKeys ADJUST_KEYS = new EntryKeys("chteamentry", "chmember", "chrole", "chtelno", "chnote",
        "chorg", "chcompany");

    /**
     * Opens the import page as a modal dialog (custom params: fileName, sheetName); it returns the
     * uploaded file's URL to the plug-in under callbackId.
     */
    public static void openImportExcelPage(AbstractFormPlugin plugin, String formId, Map<String, Object> params,
        String callbackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            showParameter.setCustomParams(params);
        }
        // The callback id lets the plug-in tell this dialog's close apart from other forms it
        // opens.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * Titles of the template's mandatory columns.
     */
    public static List<String> getMustFillColumn() {
        // Also passed to POIHelper.exportExcel as the mandatory columns of the failure workbook.
        return Collections.singletonList(ResManager.loadKDString("姓名", "ImportProjTeamUtils_0", "pmgt-pmas-common"));
    }

    /**
     * Import into the project approval's team entry (rows are added to the existing ones).
     */
    public static void finishImportApp(JSONArray rows, IDataModel model, IFormView view, String[] failHeader,
        String[] failColumnKeys) {
        finish(rows, model, view, failHeader, failColumnKeys, APP_KEYS, false);
    }

    /**
     * Import into the add-member application's entry (the entry is emptied first, as the bill's confirm says).
     */
    public static void finishImportAdd(JSONArray rows, IDataModel model, IFormView view, String[] failHeader,
        String[] failColumnKeys) {
        finish(rows, model, view, failHeader, failColumnKeys, ADD_KEYS, true);
    }

    /**
     * Import into the team adjustment's change entry: each row is a member joining the team (IN).
     */
    public static void finishImport(JSONArray rows, IDataModel model, IFormView view, String[] failHeader,
        String[] failColumnKeys) {
        finish(rows, model, view, failHeader, failColumnKeys, ADJUST_KEYS, false);
    }

    /**
     * False, with a tip, when another row of the entry holds the same user with the same role.
     * keys: "member" and "role" field keys, "entry" the entry key.
     */
    public static boolean isUserRoleUnique(AbstractFormPlugin plugin, int rowIndex, Map<String, String> keys) {
        // Users and roles are compared by primary key as strings, so a Long 5 and a String "5"
        // match. A row missing its user or role passes without any comparison. Only the first
        // clash found is reported, with a 1-based row number: a clash with row index 2 is shown as
        // row 3.
        IDataModel model = plugin.getModel();
        String entry = keys.get("entry");
        DynamicObject member = (DynamicObject) model.getValue(keys.get("member"), rowIndex);
        DynamicObject role = (DynamicObject) model.getValue(keys.get("role"), rowIndex);
        if (member == null || role == null) {
            return true;
        }
        int count = model.getEntryRowCount(entry);
        for (int i = 0; i < count; i++) {
            if (i == rowIndex) {
                continue;
            }
            DynamicObject otherMember = (DynamicObject) model.getValue(keys.get("member"), i);
            DynamicObject otherRole = (DynamicObject) model.getValue(keys.get("role"), i);
            if (samePk(member, otherMember) && samePk(role, otherRole)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第%1$s行的成员“%2$s”已存在角色“%3$s”，请重新选择。", "ImportProjTeamUtils_1", "pmgt-pmas-common"),
                    i + 1, member.getString("name"), role.getString("name")));
                return false;
            }
        }
        return true;
    }

    private static void finish(JSONArray rows, IDataModel model, IFormView view, String[] failHeader,
        String[] failColumnKeys, EntryKeys keys, boolean clearFirst) {
        // An empty sheet leaves the entry untouched, even for the add-member import, because the
        // entry is cleared only after this check.
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("导入的文件中没有数据。", "ImportProjTeamUtils_2",
                "pmgt-pmas-common"));
            return;
        }
        if (clearFirst) {
            // Clearing before the existing pairs are read means an add-member import checks
            // duplicates only among the imported rows themselves.
            model.deleteEntryData(keys.entry);
        }
        // user and role pairs already in the entry, and the current team of an adjustment
        Set<String> pairs = new HashSet<>();
        int count = model.getEntryRowCount(keys.entry);
        for (int i = 0; i < count; i++) {
            // A row with no member or role still adds a key with an empty side. For example, an
            // existing row for user 7 without a role gives "7|", so importing user 7 with an empty
            // role cell is rejected as a duplicate.
            pairs.add(pair((DynamicObject) model.getValue(keys.member, i), (DynamicObject) model.getValue(keys.role, i)));
        }
        Set<Object> teamMembers = new HashSet<>();
        // keys is compared by identity, which works because finish only ever receives one of the
        // three constants. Only the adjustment import checks against the current team in
        // nowteamentry.
        if (keys == ADJUST_KEYS) {
            for (DynamicObject nowRow : model.getEntryEntity("nowteamentry")) {
                DynamicObject member = nowRow.getDynamicObject("member");
                if (member != null) {
                    teamMembers.add(member.getPkValue());
                }
            }
        }
        JSONArray failRows = new JSONArray();
        List<Object[]> goodRows = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            List<String> errors = new ArrayList<>();
            DynamicObject user = findUser(row.getString("member"), row.getString("empnum"), errors);
            // The role is looked up even when the user lookup failed, so one row can carry both
            // reasons.
            DynamicObject role = findRole(row.getString("role"), errors);
            // The team and duplicate checks run only when the name and any role cell resolved.
            // Because pairs.add also records the pair, a repeat within the sheet is rejected: two
            // rows for user 7 with role 3 give one good row and one failed row.
            if (user != null && errors.isEmpty()) {
                // A member already in the current team is rejected whatever the role.
                if (teamMembers.contains(user.getPkValue())) {
                    errors.add(ResManager.loadKDString("该人员已在项目团队中。", "ImportProjTeamUtils_3", "pmgt-pmas-common"));
                } else if (!pairs.add(pair(user, role))) {
                    errors.add(ResManager.loadKDString("该人员及角色与已有的成员重复。", "ImportProjTeamUtils_4",
                        "pmgt-pmas-common"));
                }
            }
            if (errors.isEmpty()) {
                // The source row travels with the resolved user and role so writeRow can read its
                // telno and note cells.
                goodRows.add(new Object[] {user, role, row});
            } else {
                // The clone keeps the cells as entered, so the failure workbook shows the original
                // row plus the failmsg text.
                JSONObject failRow = (JSONObject) row.clone();
                failRow.put(FAIL_MSG, String.join(" ", errors));
                failRows.add(failRow);
            }
        }
        // Good rows are written even when other rows failed, so a partly failed import still
        // changes the entry.
        model.beginInit();
        for (Object[] good : goodRows) {
            writeRow(model, keys, (DynamicObject) good[0], (DynamicObject) good[1], (JSONObject) good[2]);
        }
        model.endInit();
        view.updateView(keys.entry);
        // Success is shown only when no row failed; otherwise the failed rows are downloaded and
        // the tip gives both counts.
        if (failRows.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("导入成功%s条。", "ImportProjTeamUtils_5",
                "pmgt-pmas-common"), goodRows.size()));
            return;
        }
        // The same localized text serves as the workbook's file name and its title.
        String fileName = ResManager.loadKDString("项目成员导入失败数据", "ImportProjTeamUtils_6", "pmgt-pmas-common");
        String url = POIHelper.exportExcel(fileName, fileName, failHeader, failColumnKeys, getMustFillColumn(), failRows);
        view.download(url);
        view.showTipNotification(String.format(ResManager.loadKDString(
            "导入成功%1$s条，失败%2$s条，失败数据已下载，请修改后重新导入。", "ImportProjTeamUtils_7", "pmgt-pmas-common"),
            goodRows.size(), failRows.size()));
    }

    private static void writeRow(IDataModel model, EntryKeys keys, DynamicObject user, DynamicObject role, JSONObject row) {
        // Each good row gets a new entry row. Its index is used for every setValue that follows.
        int index = model.createNewEntryRow(keys.entry);
        model.setValue(keys.member, user, index);
        model.setValue(keys.role, role, index);
        String telNo = row.getString("telno");
        // An empty telno cell falls back to the user's phone.
        model.setValue(keys.telNo, StringUtils.isEmpty(telNo) ? user.getString("phone") : telNo, index);
        model.setValue(keys.note, row.getString("note"), index);
        DynamicObject org = ProjectTeamHelper.getUserAdminOrgId((Long) user.getPkValue());
        // Org and company are filled only when the user has an admin org. The company is the org's
        // superior company found by OrgTreeUtils.
        if (org != null) {
            model.setValue(keys.org, org, index);
            model.setValue(keys.company, OrgTreeUtils.getSuperCompanyOrg((Long) org.getPkValue()), index);
        }
        if (keys == ADJUST_KEYS) {
            // Adjustment rows are always marked IN, because this import only adds members.
            model.setValue("changetype", TeamAdjustTypeEnum.IN.getValue(), index);
        }
    }

    // The enabled user of that name (and employee number when given); adds the reason when none or several match.
    private static DynamicObject findUser(String name, String empNum, List<String> errors) {
        if (StringUtils.isEmpty(name)) {
            errors.add(ResManager.loadKDString("姓名不能为空。", "ImportProjTeamUtils_8", "pmgt-pmas-common"));
            return null;
        }
        QFilter filter = new QFilter("name", "=", name);
        // The employee number narrows the match. Two users with the same name and no number in the
        // sheet give the "several users" error, which asks for the number.
        if (StringUtils.isNotEmpty(empNum)) {
            filter.and(new QFilter("number", "=", empNum));
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name,phone",
            new QFilter[] {filter});
        if (users.length == 0) {
            errors.add(String.format(ResManager.loadKDString("系统中不存在人员“%s”。", "ImportProjTeamUtils_9",
                "pmgt-pmas-common"), name));
            return null;
        }
        if (users.length > 1) {
            errors.add(String.format(ResManager.loadKDString("存在多个名为“%s”的人员，请填写工号。", "ImportProjTeamUtils_10",
                "pmgt-pmas-common"), name));
            return null;
        }
        // The single match is reloaded in full by its id, so writeRow sees every field of the
        // user, not just the four queried.
        return BusinessDataServiceHelper.loadSingle(users[0].getPkValue(), "bos_user");
    }

    // The role of that name, null when the cell is empty; adds the reason when the role is unknown.
    private static DynamicObject findRole(String name, List<String> errors) {
        if (StringUtils.isEmpty(name)) {
            // An empty role cell is not an error, so the row is imported without a role.
            return null;
        }
        DynamicObject[] roles = BusinessDataServiceHelper.load("perm_role", "id,number,name",
            new QFilter[] {new QFilter("name", "=", name)});
        if (roles.length == 0) {
            errors.add(String.format(ResManager.loadKDString("系统中不存在角色“%s”。", "ImportProjTeamUtils_11",
                "pmgt-pmas-common"), name));
            return null;
        }
        // When several roles share the name, the first one returned is used, whereas several
        // matching users count as an error.
        return BusinessDataServiceHelper.loadSingle(roles[0].getPkValue(), "perm_role");
    }

    private static String pair(DynamicObject member, DynamicObject role) {
        // Key "userId|roleId", with an empty side for null. User 7 with role 3 gives "7|3".
        return (member == null ? "" : String.valueOf(member.getPkValue())) + "|"
            + (role == null ? "" : String.valueOf(role.getPkValue()));
    }

    private static boolean samePk(DynamicObject a, DynamicObject b) {
        // False when either side is null, so two empty cells never count as the same.
        return a != null && b != null && String.valueOf(a.getPkValue()).equals(String.valueOf(b.getPkValue()));
    }
}
