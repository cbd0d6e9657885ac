// Parameters of a generated team adjustment: the project, the team before the change and the old and new leader.
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Package-private constructor aside, the object exposes only getters, so once built its references
 * cannot be replaced, though the arrays and objects they point to can still be changed.
 */
public class GenerateParam {

    private DynamicObject projectObj;

    private DynamicObject[] preNowTeamMenbers;

    private DynamicObject[] preOutNowTeamMenbers;

    private DynamicObject projLeaderObj;

    private DynamicObject oriProjLeaderObj;

    private String telNo;

    private String oriTelNo;

    /**
     * Package-private, so code outside this package gets instances only through
     * GenerateParamBuilder.build. No argument is checked, so the project, both leaders and both
     * phone numbers may be null.
     */
    GenerateParam(DynamicObject projectObj, DynamicObject[] preNowTeamMenbers, DynamicObject[] preOutNowTeamMenbers,
        DynamicObject projLeaderObj, DynamicObject oriProjLeaderObj, String telNo, String oriTelNo) {
        this.projectObj = projectObj;
        // A null member array is stored as an empty one, so callers of the two member getters can
        // loop without a null check. A non-null array is kept as passed, not copied.
        this.preNowTeamMenbers = preNowTeamMenbers == null ? new DynamicObject[0] : preNowTeamMenbers;
        this.preOutNowTeamMenbers = preOutNowTeamMenbers == null ? new DynamicObject[0] : preOutNowTeamMenbers;
        this.projLeaderObj = projLeaderObj;
        this.oriProjLeaderObj = oriProjLeaderObj;
        this.telNo = telNo;
        this.oriTelNo = oriTelNo;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    /**
     * Returns the stored array itself, so changing its elements also changes this parameter.
     */
    public DynamicObject[] getPreNowTeamMenbers() {
        return preNowTeamMenbers;
    }

    public DynamicObject[] getPreOutNowTeamMenbers() {
        return preOutNowTeamMenbers;
    }

    public DynamicObject getProjLeaderObj() {
        return projLeaderObj;
    }

    public DynamicObject getOriProjLeaderObj() {
        return oriProjLeaderObj;
    }

    public String getTelNo() {
        return telNo;
    }

    public String getOriTelNo() {
        return oriTelNo;
    }
}
