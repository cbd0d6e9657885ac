// Stand-in for the host's base class of form plug-ins: access to view, model, page cache and controls; every form event, with empty bodies.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    private IFormView view;

    /** Binds the plug-in to its view (done by the host when it creates the plug-in). */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            control.addClickListener(this);
        }
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
    }

    public void tabSelected(TabSelectEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
