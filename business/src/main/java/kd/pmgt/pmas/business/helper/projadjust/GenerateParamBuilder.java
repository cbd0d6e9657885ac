// Fluent builder of GenerateParam.
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The with-methods may be called in any order; each one overwrites the previous value. Any value
 * never set reaches GenerateParam as null, which for the two member arrays becomes an empty array.
 */
public class GenerateParamBuilder {

    private DynamicObject projectObj;

    private DynamicObject[] preNowTeamMenbers;

    private DynamicObject[] preOutNowTeamMenbers;

    private DynamicObject projLeaderObj;

    private DynamicObject oriProjLeaderObj;

    private String telNo;

    private String oriTelNo;

    /**
     * Private, so instances come only from generateParam().
     */
    private GenerateParamBuilder() {
    }

    public static GenerateParamBuilder generateParam() {
        return new GenerateParamBuilder();
    }

    public GenerateParamBuilder withProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
        return this;
    }

    public GenerateParamBuilder withPreNowTeamMenbers(DynamicObject[] preNowTeamMenbers) {
        this.preNowTeamMenbers = preNowTeamMenbers;
        return this;
    }

    public GenerateParamBuilder withPreOutNowTeamMenbers(DynamicObject[] preOutNowTeamMenbers) {
        this.preOutNowTeamMenbers = preOutNowTeamMenbers;
        return this;
    }

    public GenerateParamBuilder withProjLeaderObj(DynamicObject projLeaderObj) {
        this.projLeaderObj = projLeaderObj;
        return this;
    }

    public GenerateParamBuilder withOriProjLeaderObj(DynamicObject oriProjLeaderObj) {
        this.oriProjLeaderObj = oriProjLeaderObj;
        return this;
    }

    public GenerateParamBuilder withTelNo(String telNo) {
        this.telNo = telNo;
        return this;
    }

    public GenerateParamBuilder withOriTelNo(String oriTelNo) {
        this.oriTelNo = oriTelNo;
        return this;
    }

    /**
     * May be called more than once; each call makes a new GenerateParam from the current values.
     * Arrays go over by reference, so later edits to an array passed to a with-method show in
     * every parameter built from it.
     */
    public GenerateParam build() {
        return new GenerateParam(projectObj, preNowTeamMenbers, preOutNowTeamMenbers, projLeaderObj, oriProjLeaderObj,
            telNo, oriTelNo);
    }
}
