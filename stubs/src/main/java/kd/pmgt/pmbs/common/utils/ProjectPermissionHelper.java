// Replacement for the base library's permission-based org and project lists.
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectPermissionHelper {

    private static final String MODE_PARAM = "projectpermmode";
    private static final String MODE_CACHE = "ProjectSysParamPermListPlugin_mode";
    private static final String MODE_CHANGE_CACHE = "ProjectSysParamPermListPlugin_mode_isChange";

    private ProjectPermissionHelper() {
    }

    // Orgs where the user holds the permission item on the entity.
    public static List<Long> getAllPermOrgsByPermItem(String viewNumber, String userId, String appId,
            String entityNumber, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userId), appId, entityNumber,
                permItemId);
        List<Long> orgs = result == null ? null : result.getHasPermOrgs();
        return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }

    // The org pattern id set by the app parameter paramKey for the org; null when unset.
    public static String getPatternIdByParam(Long orgId, String paramKey) {
        Object value = SystemParamHelper.getSystemParameter(paramKey, "pmbs", orgId == null ? 0L : orgId);
        String patternId = value == null ? "" : value.toString();
        return patternId.trim().isEmpty() ? null : patternId;
    }

    // The orgs and all their sub-units in the org view; with a pattern, only orgs of that pattern.
    public static List<Long> getAllSubOrgUnitsByPattern(String patternId, List<Long> orgIds, String viewNumber) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        Set<Long> units = OrgTreeUtils.withDescendants(OrgTreeUtils.loadStructure(Long.parseLong(viewNumber)), orgIds);
        if (patternId == null || patternId.trim().isEmpty()) {
            return new ArrayList<>(units);
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,orgpattern",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(units))});
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : orgs) {
            DynamicObject pattern = org.getDynamicObject("orgpattern");
            if (pattern != null && patternId.equals(pattern.getPkValue().toString())) {
                result.add(OrgTreeUtils.toLong(org.getPkValue()));
            }
        }
        return result;
    }

    // Combo items of the projects of those orgs where the user is a person in charge of the team.
    public static List<ComboItem> buildProManagerProItem(List<Long> orgIds, String userId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject project : getTeamManagerProj(null, userId)) {
            DynamicObject org = project.getDynamicObject("org");
            if (orgIds == null || (org != null && orgIds.contains(OrgTreeUtils.toLong(org.getPkValue())))) {
                items.add(new ComboItem(new LocaleString(project.getString("name")), project.getPkValue().toString()));
            }
        }
        return items;
    }

    // Projects (bd_project) whose current team has the user as a person in charge; orgId null = any org.
    public static DynamicObject[] getTeamManagerProj(Long orgId, String userId) {
        DynamicObject[] members = BusinessDataServiceHelper.load("pmas_nowteam", "id,project,member,ischarge",
                new QFilter[]{new QFilter("member", "=", Long.valueOf(userId)), new QFilter("ischarge", "=", true)});
        Set<Object> projectIds = new LinkedHashSet<>();
        for (DynamicObject member : members) {
            DynamicObject project = member.getDynamicObject("project");
            if (project != null) {
                projectIds.add(project.getPkValue());
            }
        }
        if (projectIds.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", new ArrayList<>(projectIds)));
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        return BusinessDataServiceHelper.load("bd_project", "id,number,name,org", filters.toArray(new QFilter[0]));
    }

    // Projects (pk -> name) belonging to the orgs.
    public static Map<Object, String> getEntityPermProjByOrgList(List<Long> orgIds, boolean flag, String entityNumber,
            String operation) {
        Map<Object, String> projects = new LinkedHashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return projects;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("bd_project", "id,name,org",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject row : rows) {
            projects.put(row.getPkValue(), row.getString("name"));
        }
        return projects;
    }

    // Compares the project permission mode (app parameter) with the one this list saw last and
    // records "true"/"false" under ProjectSysParamPermListPlugin_mode_isChange.
    public static void validateFilterModeChange(AbstractListPlugin plugin) {
        IPageCache pageCache = plugin.getView().getPageCache();
        String mode = String.valueOf(SystemParamHelper.getSystemParameter(MODE_PARAM, "pmbs",
                RequestContext.get().getOrgId()));
        String lastMode = pageCache.get(MODE_CACHE);
        pageCache.put(MODE_CHANGE_CACHE, String.valueOf(lastMode != null && !lastMode.equals(mode)));
        pageCache.put(MODE_CACHE, mode);
    }
}
