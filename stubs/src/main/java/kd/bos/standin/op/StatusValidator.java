// Stand-in host internal: the host's standard validator of an operation: the status a bill must have before the action
// (by the operation's type, or the statuses its registration names, e.g. "status": "AC").
package kd.bos.standin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class StatusValidator extends AbstractValidator {
    private final String type;
    private final String statuses;

    public StatusValidator(String type, String statuses) {
        this.type = type;
        this.statuses = statuses;
    }

    /** The statuses allowed before the action (letters), or null when any status is. */
    private String allowed() {
        if (statuses != null) {
            return statuses;
        }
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
            String status = status(obj, field);
            if (!allowed.contains(status)) {
                addErrorMessage(dataEntity, String.format("Data status is '%s'; operation '%s' needs status '%s'.",
                    status, getOperateKey(), allowed));
            }
        }
    }

    /** The bill's status, A when it has none yet. */
    static String status(DynamicObject obj, String field) {
        String status = obj.getString(field);
        return status == null || status.isEmpty() ? "A" : status;
    }
}
