// Stand-in for the host's user service: answers from bos_user rows (entry entryentity: dpt, ispartjob) and bos_org parents.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    private static List<DynamicObject> jobs(long userId) {
        List<DynamicObject> jobs = new ArrayList<>();
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,entryentity.dpt,entryentity.ispartjob",
            new QFilter[] {new QFilter("id", "=", userId)});
        if (users.length > 0) {
            for (DynamicObject row : users[0].getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("dpt") != null) {
                    jobs.add(row);
                }
            }
        }
        return jobs;
    }

    /** The department of the user's main job (the first row that is not a part-time job), 0 when none. */
    public static long getUserMainOrgId(long userId) {
        List<DynamicObject> jobs = jobs(userId);
        for (DynamicObject job : jobs) {
            if (!job.getBoolean("ispartjob")) {
                return (Long) job.getDynamicObject("dpt").getPkValue();
            }
        }
        return jobs.isEmpty() ? 0L : (Long) jobs.get(0).getDynamicObject("dpt").getPkValue();
    }

    /** The user's departments, with every org below them when includeSub. */
    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject job : jobs(userId)) {
            Long id = (Long) job.getDynamicObject("dpt").getPkValue();
            if (!orgs.contains(id)) {
                orgs.add(id);
            }
        }
        if (includeSub) {
            for (int i = 0; i < orgs.size(); i++) {
                for (DynamicObject child : BusinessDataServiceHelper.load("bos_org", "id,parent",
                    new QFilter[] {new QFilter("parent", "=", orgs.get(i))})) {
                    if (!orgs.contains(child.getPkValue())) {
                        orgs.add((Long) child.getPkValue());
                    }
                }
            }
        }
        return orgs;
    }
}
