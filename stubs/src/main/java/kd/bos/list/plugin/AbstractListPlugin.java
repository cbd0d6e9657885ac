// Stand-in for the host's base class of list plug-ins: the list events, with empty bodies.
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

/**
 * Hooks are empty, so plug-ins act only on events they override; getControlFilters throws
 * ClassCastException unless the view implements IListView.
 */
public class AbstractListPlugin extends AbstractFormPlugin {

    /** The values set in the list's filter panel. */
    public ControlFilters getControlFilters() {
        return ((IListView) getView()).getControlFilters();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }
}
