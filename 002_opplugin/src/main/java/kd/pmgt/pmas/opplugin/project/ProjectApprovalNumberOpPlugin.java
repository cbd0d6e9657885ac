/*
 * Adds a duplicate-code check to the submit-type operations of the project approval bill:
 * "submit", "approvalsubmit" and "reportsubmit". For a bill not yet linked to a project, the bill
 * number is matched against the number of bd_project records under the same parent, or with parent
 * 0 when there is no parent. A match adds an error to that bill. The validator is registered only
 * when at least one existing validator carries one of these three keys, and once added it checks
 * whichever of them is running.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目立项编码校验插件
 *
 */
public class ProjectApprovalNumberOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Together with plain "submit", these two keys make up the three operations that receive the
     * code check.
     */
    private static final String OPERATION_APPROVAL_SUBMIT = "approvalsubmit";
    private static final String OPERATION_REPORT_SUBMIT = "reportsubmit";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        List<AbstractValidator> validators = e.getValidators();

        boolean isAddValid = false;

        // 仅在已有提交类操作的校验器时才添加编码校验
        for (AbstractValidator val : validators) {
            // The scan stops at the first validator with a matching key; if none matches, no code
            // check is registered.
            String key = val.getOperateKey();
            if ("submit".equals(key) || OPERATION_APPROVAL_SUBMIT.equals(key) || OPERATION_REPORT_SUBMIT.equals(key)) {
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

                    // The three keys share one case body, so each gets the same check; any other
                    // key falls through the switch with no check.
                    switch (operateKey) {
                        case "submit":
                        case OPERATION_APPROVAL_SUBMIT:
                        case OPERATION_REPORT_SUBMIT:
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                // Bills that already reference a project skip the check entirely.
                                DynamicObject project = (DynamicObject)dataEntity.getValue("pro");
                                // 未关联项目时，校验同一上级下是否已有同编码项目
                                if (project == null) {
                                    // The bill number is compared by equality with the project's
                                    // number field, so only exact matches count.
                                    String billNo = (String)dataEntity.getValue("billno");
                                    DynamicObject parentPro = (DynamicObject)dataEntity.getValue("parentpro");
                                    // The filter defaults to top-level projects (parent 0) and is
                                    // replaced by the parent's primary key when a parent is set.
                                    // For example, parent id 100 gives parent = 100 together with
                                    // number = billno.
                                    QFilter parentFilter = new QFilter("parent", "=", 0);
                                    QFilter numberFilter = new QFilter("number", "=", billNo);
                                    if (parentPro != null) {
                                        parentFilter = new QFilter("parent", "=", parentPro.getPkValue());
                                    }
                                    DynamicObject[] projectObjs =
                                        BusinessDataServiceHelper.load("bd_project", "", new QFilter[] {numberFilter, parentFilter});
                                    // No project with that number under that parent means the bill
                                    // passes, and the loop moves to the next bill.
                                    if (projectObjs.length <= 0) {
                                        continue;
                                    }
                                    // Without a parent the error speaks of duplicate master data;
                                    // with a parent, the message below names that parent project.
                                    if (parentPro == null) {
                                        this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString("提交失败，已存在相同编码的项目主数据，请修改立项编号。",
                                                "ProjectApprovalNumberOpPlugin_0", "pmgt-pmas-opplugin",
                                                new Object[0]));
                                    } else {
                                        this.addErrorMessage(
                                            dataEntity,
                                            String.format(ResManager.loadKDString("请修改立项编号，因为上级项目主数据“%s”下已存在相同编码的项目。",
                                                "ProjectApprovalNumberOpPlugin_2", "pmgt-pmas-opplugin",
                                                new Object[0]),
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
