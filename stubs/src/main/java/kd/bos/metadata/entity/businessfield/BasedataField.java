// Stand-in for the host's design-time basedata field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * In this stub these settings are only stored, and nothing reads them.
 */
public class BasedataField extends Field<BasedataField> {
    private String baseEntityId;
    private boolean viewDetail;
    private boolean bizBasedata;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    public void setBizBasedata(boolean bizBasedata) {
        this.bizBasedata = bizBasedata;
    }
}
