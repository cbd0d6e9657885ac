// Stand-in host internal: runs an operation of a form as registered in its metadata ("operations": key -> type + plug-ins).
package kd.bos.standin.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public final class OperationRunner {
    private OperationRunner() {
    }

    /** The registration of an operation of a form, or null when the form has none under that key. */
    public static JSONObject operation(String formId, String opKey) {
        JSONObject operations = Metadata.json(formId).getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(opKey);
    }

    public static OperationResult execute(String opKey, String formId, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        JSONObject op = operation(formId, opKey);
        if (op == null) {
            return fail(result, "Operation '" + opKey + "' is not registered on form '" + formId + "'.");
        }
        String type = op.getString("type");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                AbstractOperationServicePlugIn plugin = Plugins.create(names.getString(i), AbstractOperationServicePlugIn.class);
                plugin.initialize(entityType, opKey, opt, result);
                plugins.add(plugin);
            }
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }

            List<AbstractValidator> validators = new ArrayList<>();
            // In this stub the status check is the only standard validator, so only validators
            // added by plug-ins check anything more; the platform's operation service also runs
            // the validators configured on the operation, such as required-field checks.
            validators.add(new StatusValidator(type, op.getString("status")));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators, dataEntities);
            for (AbstractValidator validator : validators) {
                validator.setOperateKey(opKey);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addValidators);
            }
            DynamicObject[] valid = validate(formId, opKey, opt, dataEntities, validators, result);
            if (valid.length == 0) {
                result.setSuccess(false);
                return result;
            }

            // the op plug-ins find new bills with their ids and audited bills with their auditor and audit date
            Date now = new Date();
            Map<DynamicObject, DynamicObject> stored = new IdentityHashMap<>();
            for (DynamicObject obj : valid) {
                if ("save".equals(type) || "submit".equals(type)) {
                    Store.assignIds(obj);
                } else if ("audit".equals(type)) {
                    setIfPresent(obj, "auditor", currentUser());
                    setIfPresent(obj, "auditdate", now);
                }
                stored.put(obj, Store.load(obj.getDynamicObjectType().getName(), obj.getPkValue()));
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return fail(result, before.getCancelMessage());
                }
            }

            // The store is copied here and restored on a runtime exception in place of the
            // database transaction the platform opens. That covers beginOperationTransaction
            // through endOperationTransaction, so changes made in afterExecuteOperationTransaction
            // or earlier are not undone.
            Object snapshot = Store.snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, valid);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                }
                standardAction(type, formId, valid, stored, now);
                if ("statusconvert".equals(type)) {
                    // a status convert sets the registered field to the registered value (e.g. void / un-void)
                    for (DynamicObject obj : valid) {
                        obj.set(op.getString("field"), op.getString("value"));
                    }
                    save(valid, null, stored, now);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, valid);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(end);
                }
            } catch (RuntimeException e) {
                // the transaction is rolled back
                Store.restore(snapshot);
                throw e;
            }

            AfterOperationArgs after = new AfterOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
            for (DynamicObject obj : valid) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            if (valid.length < dataEntities.length) {
                result.setSuccess(false);
            }
            return result;
        } catch (KDBizException e) {
            return fail(result, e.getMessage());
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getAllErrorInfo().add(new OperateErrorInfo("operation", null, null, message, ErrorLevel.Error));
        return result;
    }

    /** Runs the validators; returns the data entities that no error names (none after a fatal error). */
    private static DynamicObject[] validate(String formId, String opKey, OperateOption option, DynamicObject[] dataEntities,
                                            List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        Map<DynamicObject, Boolean> failed = new IdentityHashMap<>();
        boolean fatal = false;
        for (int v = 0; v < validators.size(); v++) {
            AbstractValidator validator = validators.get(v);
            validator.initialize(formId, opKey, option, extended);
            validator.validate();
            for (OperateErrorInfo info : validator.getErrors()) {
                result.getValidateResult().getAllErrorInfo().add(info);
                if (info.getLevel() == ErrorLevel.FatalError) {
                    fatal = true;
                }
                if (info.getLevel() != ErrorLevel.Warning && info.getDataEntity() != null) {
                    failed.put(info.getDataEntity().getDataEntity(), Boolean.TRUE);
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        if (!fatal) {
            for (DynamicObject obj : dataEntities) {
                if (!failed.containsKey(obj)) {
                    valid.add(obj);
                }
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    private static String statusField(DynamicObject obj) {
        if (obj.containsProperty("billstatus")) {
            return "billstatus";
        }
        return obj.containsProperty("status") ? "status" : null;
    }

    private static DynamicObject currentUser() {
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name",
            new QFilter[] {new QFilter("id", "=", RequestContext.get().getCurrUserId())});
        return users.length == 0 ? null : users[0];
    }

    private static void setIfPresent(DynamicObject obj, String key, Object value) {
        if (obj.containsProperty(key)) {
            obj.set(key, value);
        }
    }

    /**
     * The action of the operation's type, written into the given objects and the store. A submit moves temp-saved bills
     * to B and stores the others in their status (an operation registered with other statuses, see StatusValidator).
     */
    private static void standardAction(String type, String formId, DynamicObject[] objs, Map<DynamicObject, DynamicObject> stored, Date now) {
        if (type == null) {
            return;
        }
        switch (type) {
            case "save":
                save(objs, null, stored, now);
                break;
            case "submit":
                List<DynamicObject> submitted = new ArrayList<>();
                for (DynamicObject obj : objs) {
                    String field = statusField(obj);
                    if (field != null && "A".equals(StatusValidator.status(obj, field))) {
                        obj.set(field, "B");
                        submitted.add(obj);
                    }
                }
                save(objs, null, stored, now);
                Workflow.submitted(formId, submitted.toArray(new DynamicObject[0]));
                break;
            case "unsubmit":
                save(objs, "A", stored, now);
                Workflow.ended(objs);
                break;
            case "audit":
                save(objs, "C", stored, now);
                Workflow.ended(objs);
                break;
            case "unaudit":
                for (DynamicObject obj : objs) {
                    setIfPresent(obj, "auditor", null);
                    setIfPresent(obj, "auditdate", null);
                }
                save(objs, "A", stored, now);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject obj : objs) {
                    if (isSaved(obj)) {
                        pks.add(obj.getPkValue());
                    }
                }
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(formId), pks.toArray());
                }
                break;
            default:
                // donothing, new and the other types have no standard action
                break;
        }
    }

    private static boolean isSaved(DynamicObject obj) {
        Object pk = obj.getPkValue();
        return pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty();
    }

    /**
     * Stores the objects with the status (null: kept, A when empty). What was saved over a bill in the store during the
     * operation (by the plug-ins, from their own copies) is taken into the object first where the object left the value
     * it had when the operation began, so that storing the object keeps it.
     */
    private static void save(DynamicObject[] objs, String status, Map<DynamicObject, DynamicObject> stored, Date now) {
        DynamicObject user = currentUser();
        for (DynamicObject obj : objs) {
            DynamicObject before = stored.get(obj);
            DynamicObject meanwhile = before == null ? null : Store.load(obj.getDynamicObjectType().getName(), obj.getPkValue());
            if (meanwhile != null) {
                merge(obj, before, meanwhile);
            }
            String statusField = statusField(obj);
            if (statusField != null) {
                String current = obj.getString(statusField);
                if (status != null) {
                    obj.set(statusField, status);
                } else if (current == null || current.isEmpty()) {
                    obj.set(statusField, "A");
                }
            }
            if (obj.containsProperty("creator") && obj.get("creator") == null) {
                obj.set("creator", user);
            }
            if (obj.containsProperty("createtime") && obj.get("createtime") == null) {
                obj.set("createtime", now);
            }
            setIfPresent(obj, "modifier", user);
            setIfPresent(obj, "modifytime", now);
        }
        SaveServiceHelper.save(objs);
    }

    /** Takes into obj the values and rows that meanwhile has and before had not, where obj still has before's. */
    private static void merge(DynamicObject obj, DynamicObject before, DynamicObject meanwhile) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p == obj.getDynamicObjectType().getPrimaryKey() || p instanceof DynamicRefIdProperty) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                mergeRows(obj.getDynamicObjectCollection(name), before.getDynamicObjectCollection(name),
                    meanwhile.getDynamicObjectCollection(name));
            } else if (same(value(obj, p), value(before, p)) && !same(value(meanwhile, p), value(before, p))) {
                if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                    obj.set(name, value(meanwhile, p));
                } else {
                    obj.putRawValue(name, meanwhile.getRawValue(name));
                }
            }
        }
    }

    private static void mergeRows(DynamicObjectCollection rows, DynamicObjectCollection before, DynamicObjectCollection meanwhile) {
        Map<String, DynamicObject> was = byId(before);
        Map<String, DynamicObject> now = byId(meanwhile);
        Map<String, DynamicObject> has = byId(rows);
        rows.removeIf(row -> was.containsKey(key(row)) && !now.containsKey(key(row)));
        for (DynamicObject row : rows) {
            if (was.containsKey(key(row))) {
                merge(row, was.get(key(row)), now.get(key(row)));
            }
        }
        for (DynamicObject row : meanwhile) {
            if (!was.containsKey(key(row)) && !has.containsKey(key(row))) {
                rows.add(Store.copy(row, rows.getDynamicObjectType(), false, false));
            }
        }
    }

    private static Map<String, DynamicObject> byId(DynamicObjectCollection rows) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : rows) {
            if (key(row) != null) {
                map.put(key(row), row);
            }
        }
        return map;
    }

    private static String key(DynamicObject row) {
        return Store.isEmptyId(row.getPkValue()) ? null : row.getPkValue().toString();
    }

    /** A value to compare: the id of a reference, else the value as held. */
    private static Object value(DynamicObject obj, IDataEntityProperty p) {
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
            Object id = ((DynamicComplexProperty) p).getRefId(obj);
            return Store.isEmptyId(id) ? null : id.toString();
        }
        return obj.getRawValue(p.getName());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }
}
