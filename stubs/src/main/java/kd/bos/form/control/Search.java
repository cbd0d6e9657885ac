// Stand-in for the host's search box control: a text entered goes to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> searchEnterListeners = new ArrayList<>();

    public Search(String key) {
        setKey(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        searchEnterListeners.add(listener);
    }

    /** The user enters a text. */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : new ArrayList<>(searchEnterListeners)) {
            listener.search(event);
        }
    }
}
