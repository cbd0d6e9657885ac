// Stand-in host internal: the host's standard validator of an operation: the status a bill must have before the action.
package kd.bos.standin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class StatusValidator extends AbstractValidator {
    private final String type;

    public StatusValidator(String type) {
        this.type = type;
    }

    /** The statuses allowed before an action of the type, or null when any status is. */
    private String allowed() {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "submit":
            case "delete":
                return "A";
            case "unsubmit":
            case "audit":
                return "B";
            case "unaudit":
                return "C";
            default:
                return null;
        }
    }

    @Override
    public void validate() {
        String allowed = allowed();
        if (allowed == null) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject obj = dataEntity.getDataEntity();
            String field = obj.containsProperty("billstatus") ? "billstatus" : obj.containsProperty("status") ? "status" : null;
            if (field == null) {
                continue;
            }
            String status = obj.getString(field);
            if (status == null || status.isEmpty()) {
                status = "A";
            }
            if (!allowed.equals(status)) {
                addErrorMessage(dataEntity, String.format("Data status is '%s'; operation '%s' needs status '%s'.",
                    status, getOperateKey(), allowed));
            }
        }
    }
}
