// Holder of the project approval bill and its master-data project, passed between ProjectApprovalHelper steps.
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ApproveContext {

    private DynamicObject approvePro;

    private DynamicObject sysPro;

    public ApproveContext() {
    }

    public DynamicObject getApprovePro() {
        return approvePro;
    }

    public void setApprovePro(DynamicObject approvePro) {
        this.approvePro = approvePro;
    }

    public DynamicObject getSysPro() {
        return sysPro;
    }

    public void setSysPro(DynamicObject sysPro) {
        this.sysPro = sysPro;
    }
}
