// Stand-in for the host's listener called before the detail of a picked basedata value is shown.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
