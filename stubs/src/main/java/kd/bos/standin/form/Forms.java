// Stand-in host internal: opens a bill or dynamic form from its metadata, creates its plug-ins and fires the opening events in the host's order.
package kd.bos.standin.form;

import java.util.Date;
import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class Forms {

    /** The form's kind from its metadata ("bill", "base", "dynamic", or null for a plain entity), following "entity". */
    public static String kind(String formId) {
        JSONObject meta = Metadata.json(formId);
        String kind = meta.getString("type");
        if (kind == null && meta.getString("entity") != null) {
            kind = Metadata.json(meta.getString("entity")).getString("type");
        }
        return kind;
    }

    /** Creates the plug-ins a form's metadata names under the given key ("plugins", "listPlugins"). */
    public static void addPlugins(FormView view, String formId, String key) {
        JSONArray names = Metadata.json(formId).getJSONArray(key);
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            String name = names.getString(i);
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name + " of form " + formId, e);
            }
        }
    }

    /**
     * Opens a form as the host does: loadCustomControlMetas, getEntityType, initialize, registerListener,
     * then createNewData/afterCreateNewData for a new bill or the load of an existing one, then beforeBindData, afterBindData.
     */
    public static FormView open(FormShowParameter parameter, IFormView parent) {
        String formId = parameter.getFormId();
        boolean dynamic = "dynamic".equals(kind(formId));
        // a bill shown with a plain show parameter takes its id from "pkId" (createFormShowParameter keeps it among the custom params)
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId()
                : dynamic ? null : parameter.getCustomParam("pkId");
        // a copy (the list's copy: a new bill with a stored bill's pk and iscopy) opens as a new bill holding the stored bill's values
        boolean copy = !Store.isEmptyId(pk) && parameter.getStatus() == OperationStatus.ADDNEW
                && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"));
        boolean existing = !Store.isEmptyId(pk) && !copy;
        if (existing && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormModel model = dynamic ? new FormModel(type) : new BillModel(type);
        FormView view = dynamic ? new FormView(parameter, model) : new BillView(parameter, model);
        view.setParentView(parent);
        addPlugins(view, formId, "plugins");

        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        view.fire(p -> p.loadCustomControlMetas(metas));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model, type);
        view.fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setType((MainEntityType) typeArgs.getNewEntityType());
        }
        view.fire(AbstractFormPlugin::initialize);
        EventObject viewEvent = new EventObject(view);
        view.fire(p -> p.registerListener(viewEvent));

        EventObject modelEvent = new EventObject(model);
        if (existing) {
            DynamicObject data = Store.load(formId, pk);
            if (data == null) {
                throw new IllegalStateException("No " + formId + " with id " + pk + " in the store");
            }
            model.setDataEntity(data);
            view.fire(p -> p.afterLoadData(modelEvent));
        } else {
            BizDataEventArgs created = new BizDataEventArgs(model);
            view.fire(p -> p.createNewData(created));
            DynamicObject data = created.getDataEntity() != null ? (DynamicObject) created.getDataEntity()
                    : copy ? copyOf(Store.load(formId, pk), type) : model.newDataEntity();
            model.setDataEntity(data);
            newBillDefaults(model, formId);
            view.fire(p -> p.afterCreateNewData(modelEvent));
            model.setDataChanged(false);
        }
        view.fire(p -> p.beforeBindData(viewEvent));
        view.fire(p -> p.afterBindData(viewEvent));
        return view;
    }

    /** A new object with the values of a stored bill, without its id and the bill's own number, status and trail. */
    private static DynamicObject copyOf(DynamicObject source, MainEntityType type) {
        DynamicObject data = Store.copy(source, type, true);
        for (String key : new String[]{"billno", "billstatus", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"}) {
            if (data.containsProperty(key)) {
                data.set(key, null);
            }
        }
        return data;
    }

    /** A new bill is saved-status "A", made by the current user now; its main org, and the create org its metadata names
     *  ("createOrg"), start as the current org. */
    private static void newBillDefaults(FormModel model, String formId) {
        if (!"bill".equals(kind(formId))) {
            return;
        }
        DynamicObject data = model.getDataEntity();
        if (data.containsProperty("billstatus") && (data.get("billstatus") == null || "".equals(data.get("billstatus")))) {
            data.set("billstatus", "A");
        }
        long userId = RequestContext.get().getCurrUserId();
        if (data.containsProperty("creator") && data.get("creator") == null && userId != 0) {
            data.set("creator", userId);
        }
        if (data.containsProperty("createtime") && data.get("createtime") == null) {
            data.set("createtime", new Date());
        }
        String mainOrg = model.getDataEntityType().getMainOrg();
        long orgId = RequestContext.get().getOrgId();
        for (String key : new String[]{mainOrg, Metadata.json(formId).getString("createOrg")}) {
            if (key != null && data.containsProperty(key) && data.get(key) == null && orgId != 0) {
                data.set(key, orgId);
            }
        }
    }
}
