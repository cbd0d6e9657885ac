// Stand-in host facade: one opened form driven as a person would (type, click, invoke, answer, pick) and what its view showed.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.form.Confirm;
import kd.bos.standin.form.FormModel;
import kd.bos.standin.form.FormView;
import kd.bos.standin.form.Forms;

public class FormDriver {
    private final FormView view;
    private final List<FormShowParameter> pickers = new ArrayList<>();

    public FormDriver(FormView view) {
        this.view = view;
    }

    public FormView view() {
        return view;
    }

    public FormModel model() {
        return (FormModel) view.getModel();
    }

    /** The form's plug-in of the given class. */
    public <T> T plugin(Class<T> pluginClass) {
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (pluginClass.isInstance(p)) {
                return pluginClass.cast(p);
            }
        }
        throw new IllegalArgumentException("Form " + view.getEntityId() + " has no plug-in " + pluginClass.getName());
    }

    /** Types a value into a head field. */
    public FormDriver set(String key, Object value) {
        String entry = model().entryOf(key);
        return set(entry, entry == null ? 0 : model().getEntryCurrentRowIndex(entry), key, value);
    }

    /** Types a value into a field of an entry row (the row becomes the current one). */
    public FormDriver set(String entryKey, int row, String key, Object value) {
        if (entryKey != null) {
            focus(entryKey, row);
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view, key, value, entryKey == null ? -1 : row);
        view.fire(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            if (entryKey == null) {
                model().setValue(key, value);
            } else {
                model().setValue(key, value, row);
            }
        }
        return this;
    }

    private void focus(String entryKey, int row) {
        model().setEntryCurrentRowIndex(entryKey, row);
        ((EntryGrid) view.getControl(entryKey)).selectRows(new int[]{row}, row);
    }

    /** Selects rows of an entry grid (the first becomes the current row). */
    public FormDriver selectRows(String entryKey, int... rows) {
        ((EntryGrid) view.getControl(entryKey)).selectRows(rows, rows.length > 0 ? rows[0] : -1);
        return this;
    }

    /** Clicks a button or a field's button. */
    public FormDriver click(String key) {
        Control control = view.getControl(key);
        control.click();
        return this;
    }

    /** Clicks a toolbar item: its operation runs when the form has one of that key, else it is a click. */
    public FormDriver itemClick(String key) {
        if (hasOperation(key)) {
            invoke(key);
        } else {
            click(key);
        }
        return this;
    }

    private boolean hasOperation(String key) {
        com.alibaba.fastjson.JSONObject ops = Metadata.json(view.getEntityId()).getJSONObject("operations");
        return ops != null && ops.containsKey(key);
    }

    public OperationResult invoke(String opKey) {
        return view.invokeOperation(opKey);
    }

    /** Answers the confirm the form asked with this call-back id. */
    public FormDriver confirm(String callBackId, MessageBoxResult result) {
        view.answerConfirm(callBackId, result);
        return this;
    }

    /** A form this one showed (or a picker it opened) closes with return data: closedCallBack with its action id. */
    public FormDriver closeChild(String actionId, Object returnData) {
        List<FormShowParameter> all = new ArrayList<>(view.getShownForms());
        all.addAll(pickers);
        for (int i = all.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = all.get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                view.fireClosedCallBack(callBack, returnData);
                return this;
            }
        }
        throw new IllegalStateException("No form shown by " + view.getEntityId() + " has call-back '" + actionId + "'");
    }

    /** Opens for real the form this one showed last with this form id, as its child. */
    public FormDriver child(String formId) {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (formId.equals(shown.get(i).getFormId())) {
                return new FormDriver(Forms.open(shown.get(i), view));
            }
        }
        throw new IllegalStateException("Form " + view.getEntityId() + " showed no " + formId);
    }

    /** Opens the picker (F7) of a head basedata field: the list parameter after the plug-ins' filters, or null when cancelled. */
    public ListShowParameter f7(String fieldKey) {
        String entry = model().entryOf(fieldKey);
        return f7(fieldKey, entry == null ? -1 : model().getEntryCurrentRowIndex(entry));
    }

    /** Opens the picker (F7) of a basedata field of an entry row. */
    public ListShowParameter f7(String fieldKey, int row) {
        String entry = model().entryOf(fieldKey);
        if (entry != null) {
            focus(entry, row);
        }
        IDataEntityProperty property = model().getProperty(fieldKey);
        String refEntity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : ((MulBasedataProp) property).getBaseEntityId();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(refEntity, property instanceof MulBasedataProp);
        BasedataEdit edit = view.getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, row, parameter);
        edit.fireBeforeF7Select(e);
        pickers.add(parameter);
        return e.isCancel() ? null : parameter;
    }

    /** Asks to view the detail of the value picked in a basedata field (its view-detail listeners may show a form instead). */
    public FormDriver f7ViewDetail(String fieldKey) {
        BasedataEdit edit = view.getControl(fieldKey);
        Object value = model().getValue(fieldKey);
        Object pk = value instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
        edit.fireBeforeF7ViewDetail(new BeforeF7ViewDetailEvent(edit, pk));
        return this;
    }

    /** Clicks a hyperlink cell of an entry row. */
    public FormDriver hyperlink(String fieldKey, int row) {
        String entry = model().entryOf(fieldKey);
        ((EntryGrid) view.getControl(entry)).hyperLinkClick(fieldKey, row);
        return this;
    }

    /** Selects a tab page. */
    public FormDriver tab(String tabKey) {
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof Tab) {
                ((Tab) c).select(tabKey);
            }
        }
        return this;
    }

    public FormDriver close() {
        view.close();
        return this;
    }

    // ---- what the view showed ----

    public List<String> notifications() {
        return view.getNotifications();
    }

    public List<String> messages() {
        return view.getMessages();
    }

    public List<FormShowParameter> shownForms() {
        return view.getShownForms();
    }

    public List<Confirm> confirms() {
        return view.getConfirms();
    }

    public boolean visible(String key) {
        return view.isVisible(key);
    }

    public boolean enabled(String key) {
        return view.isEnabled(key);
    }

    public boolean enabled(String key, int row) {
        return view.isEnabled(key, row);
    }

    public boolean mustInput(String key) {
        return view.isMustInput(key);
    }

    /** A field is locked when the form disabled it. */
    public boolean locked(String key) {
        return !view.isEnabled(key);
    }

    public IPageCache pageCache() {
        return view.getPageCache();
    }
}
