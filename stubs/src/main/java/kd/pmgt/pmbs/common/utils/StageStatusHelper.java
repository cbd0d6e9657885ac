// Replacement for the base library's project stage-status writer (rows of pmas_prostatus).
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

public class StageStatusHelper {

    private StageStatusHelper() {
    }

    // Sets the status of the project in that stage (one pmas_prostatus row per project and stage);
    // a null status removes the stage's row.
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        if (project == null || stage == null) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("project", "=", project.getPkValue()),
                new QFilter("projectstage", "=", Long.valueOf(stage.getId()))};
        if (status == null) {
            DeleteServiceHelper.delete("pmas_prostatus", filters);
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("pmas_prostatus",
                "id,project,projectstage,projectstatus,stagename", filters);
        DynamicObject row;
        if (rows.length > 0) {
            row = rows[0];
        } else {
            row = BusinessDataServiceHelper.newDynamicObject("pmas_prostatus");
            row.set("project", BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project"));
            DynamicObject stageObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(stage.getId()), "pmbs_projectstage");
            row.set("projectstage", stageObj);
            row.set("stagename", stageObj == null ? "" : stageObj.getString("name"));
        }
        row.set("projectstatus", BusinessDataServiceHelper.loadSingle(Long.valueOf(status.getId()), "bd_projectstatus"));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
