/*
 * Adds a duplicate-name check to the "submit" operation of the project approval bill. For a bill
 * not yet linked to a project, its name in the current locale is looked up among bd_project
 * records under the same parent, or with parent 0 when there is no parent. Any match adds an error
 * to that bill and blocks its submit. The validator is registered only when the operation already
 * carries a validator whose key is "submit".
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectApprovalNameOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

        List<AbstractValidator> validators = e.getValidators();

        boolean isAddValid = false;

        // The scan stops at the first validator keyed "submit"; if none exists, the operation gets
        // no name check at all.
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("submit".equals(key)) {
                isAddValid = true;
                break;
            }
        }
        if (isAddValid) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {

                    String operateKey = this.getOperateKey();
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();

                    // Only "submit" is handled; any other operate key runs no check, since the
                    // switch has no other case.
                    switch (operateKey) {
                        case "submit":
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                // Bills that already reference a project skip the check entirely.
                                DynamicObject project = (DynamicObject)dataEntity.getValue("pro");

                                // 未关联项目时，校验同一上级下是否已有同名项目
                                if (project == null) {
                                    // Only the text in the current locale is compared, so a name
                                    // clash in another language is not detected here.
                                    OrmLocaleValue billName = (OrmLocaleValue)dataEntity.getValue("billname");
                                    DynamicObject parentPro = (DynamicObject)dataEntity.getValue("parentpro");
                                    QFilter nameFilter = new QFilter("name", "=", billName.getLocaleValue());
                                    // With no parent, only top-level projects (parent 0) are
                                    // searched; with a parent of id 100, the filter becomes parent
                                    // = 100 together with the name filter.
                                    QFilter parentFilter = new QFilter("parent", "=", 0);
                                    if (parentPro != null) {
                                        parentFilter = new QFilter("parent", "=", parentPro.getPkValue());
                                    }
                                    DynamicObject[] projectObjs =
                                        BusinessDataServiceHelper.load("bd_project", "", new QFilter[] {nameFilter, parentFilter});
                                    // No project with that name under that parent means the bill
                                    // passes, and the loop moves to the next bill.
                                    if (projectObjs.length <= 0) {
                                        continue;
                                    }
                                    // The error text depends on the parent: without one it reports
                                    // a duplicate master record, and with one it names the parent
                                    // project.
                                    if (parentPro == null) {
                                        this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString("提交失败，已存在相同名称的项目主数据，请修改立项名称。",
                                                "ProjectApprovalNameOpPlugin_0", "pmgt-pmas-opplugin", new Object[0]));
                                    } else {
                                        this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("提交失败，上级项目主数据“%s”下已存在相同名称的项目，请修改立项名称。",
                                                "ProjectApprovalNameOpPlugin_1", "pmgt-pmas-opplugin", new Object[0]),
                                            parentPro.getString("name")));
                                    }
                                }
                            }
                            break;
                    }
                }
            });

        }

    }

}
