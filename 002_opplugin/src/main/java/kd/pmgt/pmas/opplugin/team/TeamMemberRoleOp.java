/*
 * Adds a validator that runs only for the audit operation and checks that every row of each
 * record's tmemberentry entry has a role. At most one error is raised per record: the first row
 * without a role, naming the bill number and that member.
 */
package kd.pmgt.pmas.opplugin.team;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目团队成员审核时校验是否维护角色
 */
public class TeamMemberRoleOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the bill number and the member and role fields of the entry rows that the validator
     * reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("member");
        e.getFieldKeys().add("telno");
        e.getFieldKeys().add("note");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The operation key is the same for every entity, so any operation other than
                    // audit skips all checks.
                    String key = this.getOperateKey();
                    if (StringUtils.equals("audit", key)) {
                        this.checkTeamMemberRole(dataEntity);
                    }
                }
            }

            /**
             * 团队成员角色校验
             */
            protected boolean checkTeamMemberRole(ExtendedDataEntity dataEntity) {
                final DynamicObject obj = dataEntity.getDataEntity();
                // 单据编号
                String billNo = obj.getString("billno");
                // 配置项目团队成员单据体集合
                DynamicObjectCollection tMemberEntry = obj.getDynamicObjectCollection("tmemberentry");

                // A record with a missing or empty member entry passes without an error.
                if ((tMemberEntry != null && tMemberEntry.size() > 0)) {
                    for (DynamicObject teamMember : tMemberEntry) {
                        DynamicObject member = teamMember.getDynamicObject("member");
                        DynamicObject role = teamMember.getDynamicObject("role");
                        // On the first row with no role the error is added and the method returns,
                        // so later rows of the same record are not checked.
                        if (role == null) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号：%1$s，团队成员“%2$s”的角色不能为空。",
                                    "TeamMemberRoleOp_0", "pmgt-pmas-opplugin", new Object[]{}),
                                    billNo, member.getString("name")));
                            return true;
                        }
                    }
                }
                // Returning false means every row had a role; validate ignores this result and
                // relies only on the added error messages.
                return false;
            }
        });
    }

}
