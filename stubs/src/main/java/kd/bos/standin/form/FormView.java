// Stand-in host internal: the view of an opened form: its plug-ins and their events, controls and their state, what it showed.
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Metadata;

public class FormView implements IFormView {
    private static int pageSeq;

    private final String pageId;
    private FormShowParameter showParameter;
    private final IDataModel model;
    private IFormView parentView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, IDataModel model) {
        this.pageId = "page" + (++pageSeq);
        this.showParameter = showParameter;
        this.model = model;
        if (showParameter != null && showParameter.getPageId() == null) {
            showParameter.setPageId(pageId);
        }
        cacheFormShowParameter();
        if (model instanceof FormModel) {
            ((FormModel) model).setView(this);
        }
    }

    // ---- plug-ins and their events (host side) ----

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Sends an event to every plug-in, in their registration order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Sends an event to the plug-in of the class named (all plug-ins when none is named or it is not on this form). */
    public void fireTo(String className, Consumer<AbstractFormPlugin> event) {
        List<AbstractFormPlugin> targets = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                targets.add(plugin);
            }
        }
        if (targets.isEmpty()) {
            targets.addAll(plugins);
        }
        for (AbstractFormPlugin plugin : targets) {
            event.accept(plugin);
        }
    }

    void fireBeforePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.beforePropertyChanged(e));
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    /** A child form of this view was closed: its close call-back reaches the plug-in that asked for it. */
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        fireTo(callBack.getClassName(), p -> p.closedCallBack(e));
    }

    /** A confirm this view asked was answered. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        Confirm confirm = null;
        for (Confirm c : confirms) {
            if (c.getCallBackId().equals(callBackId)) {
                confirm = c;
            }
        }
        if (confirm == null) {
            throw new IllegalStateException("No confirm '" + callBackId + "' was asked; asked: " + confirms);
        }
        confirm.setResult(result);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        fireTo(confirm.getListener().getClassName(), p -> p.confirmCallBack(e));
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(e));
            control = e.getControl() != null ? e.getControl() : createControl(key);
            if (control != null) {
                control.setKey(control.getKey() == null ? key : control.getKey());
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The control of a key, typed by the form's field or entry, or by the form's "controls" map; else a plain control. */
    protected Control createControl(String key) {
        Control control = null;
        if (model instanceof FormModel) {
            FormModel m = (FormModel) model;
            if (m.isEntry(key)) {
                EntryGrid grid = m.isTreeEntry(key) ? new TreeEntryGrid() : new EntryGrid();
                addColumns(grid, m, key);
                control = grid;
            } else {
                IDataEntityProperty p = m.getDataEntityType().findProperty(key);
                if (p != null) {
                    control = fieldEdit(p);
                }
            }
        }
        if (control == null) {
            control = declaredControl(key);
        }
        control.setKey(key);
        return control;
    }

    private static FieldEdit fieldEdit(IDataEntityProperty p) {
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        } else if (p instanceof DecimalProp) {
            return new AmountEdit();
        } else if (p instanceof DateProp || p instanceof DateTimeProp) {
            return new DateTimeEdit();
        } else if (p instanceof TextProp) {
            return new TextEdit();
        }
        return new FieldEdit();
    }

    private void addColumns(EntryGrid grid, FormModel m, String entryKey) {
        DynamicCollectionProperty entry = (DynamicCollectionProperty) m.getDataEntityType().findProperty(entryKey);
        for (IDataEntityProperty p : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicRefIdProperty || p instanceof DynamicCollectionProperty
                    || "id".equals(name) || "seq".equals(name) || "pid".equals(name) || "isgroupnode".equals(name)) {
                continue;
            }
            FieldEdit edit = (FieldEdit) getControl(name);
            grid.getFieldEdits().add(edit);
        }
    }

    private Control declaredControl(String key) {
        String kind = null;
        if (Metadata.exists(getEntityId())) {
            JSONObject declared = Metadata.json(getEntityId()).getJSONObject("controls");
            kind = declared == null ? null : declared.getString(key);
        }
        if (kind == null) {
            return new Control();
        }
        String className;
        switch (kind) {
            case "container":
                className = "kd.bos.form.container.Container";
                break;
            case "tab":
                className = "kd.bos.form.container.Tab";
                break;
            case "attachmentpanel":
                className = "kd.bos.form.control.AttachmentPanel";
                break;
            case "treeview":
                className = "kd.bos.form.control.TreeView";
                break;
            case "search":
                className = "kd.bos.form.control.Search";
                break;
            default:
                className = kind;
        }
        try {
            return (Control) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make control " + key + " of kind " + kind, e);
        }
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            // as for getControl, a control a plug-in gives for the key (onGetControl) is the one the view uses
            OnGetControlArgs e = new OnGetControlArgs(this, c.getKey());
            fire(p -> p.onGetControl(e));
            Control indexed = e.getControl() != null ? e.getControl() : c;
            indexed.setView(this);
            controls.put(c.getKey(), indexed);
            if (c instanceof kd.bos.form.container.Container) {
                createControlIndex(((kd.bos.form.container.Container) c).getItems());
            }
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    /** The show parameter, as JSON, under the page-cache key "FormShowParameter". */
    @Override
    public void cacheFormShowParameter() {
        pageCache.put("FormShowParameter", com.alibaba.fastjson.JSON.toJSONString(showParameter));
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> clientCalls.add(new Object[]{key, method, args});
        }
        throw new IllegalArgumentException("No view service " + serviceClass.getName());
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    public void setMustInput(String key, boolean must) {
        mustInput.put(key, must);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int rowIndex) {
        Boolean row = enabled.get(key + "#" + rowIndex);
        return row != null ? row : isEnabled(key);
    }

    public boolean isMustInput(String key) {
        return mustInput.getOrDefault(key, Boolean.FALSE);
    }

    /**
     * Does nothing in this stub. Unlike updateView(key), it also records nothing in
     * getUpdatedViews. In the platform it refreshes all of the form's fields and controls on the
     * client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    /**
     * Does nothing and records nothing in this stub. In the platform it refreshes the given field
     * in the given entry row on the client.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(config);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    /**
     * The delay is ignored here and only the message is recorded. In the platform the delay sets
     * how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    /**
     * As with the tip, the delay is ignored here. In the platform it sets how long the success
     * notification stays on screen.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, type, listener));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        parameter.setParentFormId(getEntityId());
        shownForms.add(parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The form closes unless a plug-in cancels; a parent that asked for a call-back gets closedCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parentView instanceof FormView && callBack != null) {
            ((FormView) parentView).fireClosedCallBack(callBack, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (cancellable), the operation, then afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject op = operation(operateKey);
        FormOperate operate = new FormOperate(operateKey, op.getString("name"), this, option);
        if (operationRows() != null) {
            operate.setListSelectedData(operationRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operate.getListSelectedData());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            return cancelled;
        }
        OperationResult result = doOperation(operateKey, op, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, operate.getListSelectedData());
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The rows an operation works on: none on a form (a list gives its selected rows). */
    protected ListSelectedRowCollection operationRows() {
        return null;
    }

    /** The operation of this form by key, from its metadata. */
    protected JSONObject operation(String operateKey) {
        JSONObject ops = Metadata.json(getEntityId()).getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operateKey);
        if (op == null) {
            throw new IllegalStateException("Form " + getEntityId() + " has no operation '" + operateKey + "' in its metadata");
        }
        return op;
    }

    /** Entry operations act on the form; "close" closes it; "refresh" reloads and binds it; the others run through the operation service on the form's data. */
    protected OperationResult doOperation(String operateKey, JSONObject op, OperateOption option) {
        String type = op.getString("type");
        String entry = op.getString("entry");
        FormModel m = (FormModel) model;
        switch (type == null ? "" : type) {
            case "newentry":
                m.createNewEntryRow(entry);
                return success();
            case "insertentry":
                m.insertEntryRow(entry, Math.max(0, m.getEntryCurrentRowIndex(entry)));
                return success();
            case "deleteentry":
                m.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
                ((EntryGrid) getControl(entry)).clearEntryState();
                return success();
            case "moveentryup":
                m.moveEntryRowsUp(entry, ((EntryGrid) getControl(entry)).getSelectRows());
                return success();
            case "moveentrydown":
                m.moveEntryRowsDown(entry, ((EntryGrid) getControl(entry)).getSelectRows());
                return success();
            case "close":
                close();
                return success();
            case "refresh":
                // the bill is read again from the store (when stored) and bound again
                DynamicObject stored = kd.bos.standin.Store.load(getEntityId(), model.getDataEntity().getPkValue());
                if (stored != null) {
                    m.setDataEntity(stored);
                    fire(p -> p.afterLoadData(new EventObject(model)));
                }
                EventObject e = event();
                fire(p -> p.beforeBindData(e));
                fire(p -> p.afterBindData(e));
                return success();
            default:
                OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                        new DynamicObject[]{model.getDataEntity()}, option);
                if (result != null && result.isSuccess() && !"donothing".equals(type)) {
                    m.setDataChanged(false);
                    if ("save".equals(type) || "submit".equals(type)) {
                        keepAttachments();
                    }
                    if (showParameter.getStatus() == OperationStatus.ADDNEW
                            && !kd.bos.standin.Store.isEmptyId(model.getDataEntity().getPkValue())) {
                        showParameter.setStatus(OperationStatus.EDIT);
                    }
                }
                return result;
        }
    }

    /** The files of the form's attachment panels not yet kept under the stored bill's id are kept there. */
    private void keepAttachments() {
        Object pk = model.getDataEntity().getPkValue();
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            if (c.getValue() instanceof AttachmentPanel) {
                List<Map<String, Object>> files = new ArrayList<>(((AttachmentPanel) c.getValue()).getAttachmentData());
                files.removeAll(AttachmentServiceHelper.getAttachments(getEntityId(), pk, c.getKey()));
                AttachmentServiceHelper.upload(getEntityId(), pk, c.getKey(), files);
            }
        }
    }

    private static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    public void download(String url) {
        urls.add(url);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    // ---- what the view showed ----

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<String> getUrls() {
        return urls;
    }

    /** Keys of the fields and controls the plug-ins refreshed with updateView(key), in order. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    /** Calls sent to client controls: {key, method, args}. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    /** The controls made so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    /** A host event with the view as its source. */
    public EventObject event() {
        return new EventObject(this);
    }

    /** The page cache: strings by key. */
    public static class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> map) {
            values.putAll(map);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
