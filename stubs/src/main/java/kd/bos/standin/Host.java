// Stand-in host facade: drives the host as a person would (store, login, opening forms); tests and the example start here.
package kd.bos.standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.form.Forms;

public class Host {

    /** Empties the store. */
    public static void reset() {
        Store.reset();
        kd.bos.standin.op.OpsDriver.reset();
    }

    /** The current user and org of the session. */
    public static void login(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** Saves a new row of an entity with the given field values (key, value, key, value, ...) and returns it. */
    public static DynamicObject seed(String entity, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        Store.save(obj);
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }

    public static DynamicObject load(String entity, Object id) {
        return Store.load(entity, id);
    }

    /** All stored rows of an entity (copies). */
    public static List<DynamicObject> rows(String entity) {
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", null));
    }

    /** Opens a new bill (status ADDNEW) with custom params. */
    public static FormDriver openNew(String formId, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        return new FormDriver(Forms.open(parameter, null));
    }

    /** Opens a stored bill by id (status EDIT) with custom params. */
    public static FormDriver open(String formId, Object pk, Map<String, Object> customParams) {
        return open(formId, pk, OperationStatus.EDIT, customParams);
    }

    /** Opens a stored bill by id in the given status with custom params. */
    public static FormDriver open(String formId, Object pk, OperationStatus status, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.setCustomParams(customParams);
        return new FormDriver(Forms.open(parameter, null));
    }

    /** Opens the list of a bill (or basedata) form with custom params. */
    public static ListDriver openList(String formId, Map<String, Object> customParams) {
        return ListDriver.open(formId, customParams);
    }

    /** Runs an operation of a form (registered in its metadata) on stored bills, loaded by id. */
    public static kd.bos.entity.operate.result.OperationResult operate(String opKey, String formId, Object... ids) {
        return kd.bos.standin.op.OpsDriver.operate(opKey, formId, ids);
    }

    /** Drives a workflow node of a stored bill: the form's workflow plug-in (class name, full or simple) is notified. */
    public static void workflow(String formId, Object pk, String plugin, String nodeName, String comment, Long... approvers) {
        kd.bos.standin.op.OpsDriver.workflowNode(formId, pk, plugin, nodeName, comment, approvers);
    }

    /** Switches off the workflow process of a form, as an administrator disables it: its bills then have none. */
    public static void disableProcess(String formId) {
        kd.bos.standin.op.OpsDriver.disableProcess(formId);
    }

    /** Converts stored bills of a form to new saved objects of the target entity by the form's convert rule. */
    public static DynamicObject[] convert(String formId, String targetEntity, Object... ids) {
        return kd.bos.standin.op.OpsDriver.convert(formId, targetEntity, ids);
    }

    /** Opens a dynamic form with custom params. */
    public static FormDriver openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return new FormDriver(Forms.open(parameter, null));
    }
}
