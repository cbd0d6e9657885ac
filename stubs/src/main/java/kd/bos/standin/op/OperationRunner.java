// Stand-in host internal: runs an operation of a form as registered in its metadata ("operations": key -> type + plug-ins).
package kd.bos.standin.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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
            validators.add(new StatusValidator(type));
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

            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return fail(result, before.getCancelMessage());
                }
            }

            Object snapshot = Store.snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, valid);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                }
                standardAction(type, formId, valid);
                if ("statusconvert".equals(type)) {
                    // a status convert sets the registered field to the registered value (e.g. void / un-void)
                    for (DynamicObject obj : valid) {
                        obj.set(op.getString("field"), op.getString("value"));
                    }
                    save(valid, null);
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

    /** The action of the operation's type, written into the given objects and the store. */
    private static void standardAction(String type, String formId, DynamicObject[] objs) {
        if (type == null) {
            return;
        }
        switch (type) {
            case "save":
                save(objs, null);
                break;
            case "submit":
                save(objs, "B");
                Workflow.submitted(formId, objs);
                break;
            case "unsubmit":
                save(objs, "A");
                Workflow.ended(objs);
                break;
            case "audit":
                DynamicObject auditor = currentUser();
                Date now = new Date();
                for (DynamicObject obj : objs) {
                    setIfPresent(obj, "auditor", auditor);
                    setIfPresent(obj, "auditdate", now);
                }
                save(objs, "C");
                Workflow.ended(objs);
                break;
            case "unaudit":
                for (DynamicObject obj : objs) {
                    setIfPresent(obj, "auditor", null);
                    setIfPresent(obj, "auditdate", null);
                }
                save(objs, "A");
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

    private static void save(DynamicObject[] objs, String status) {
        DynamicObject user = currentUser();
        Date now = new Date();
        for (DynamicObject obj : objs) {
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
}
