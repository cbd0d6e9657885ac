// Stand-in for the host's listener of hyperlink clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
