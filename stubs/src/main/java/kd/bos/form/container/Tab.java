// Stand-in for the host's tab control: its tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    /** Host side: selecting a tab page reaches the tab-select listeners. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(e);
        }
    }
}
