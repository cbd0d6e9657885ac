// Stand-in for the host's listener of search-box entries.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
