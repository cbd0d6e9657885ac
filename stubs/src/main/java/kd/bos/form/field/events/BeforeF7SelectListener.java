// Stand-in for the host's listener called before a basedata picker (F7) opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
