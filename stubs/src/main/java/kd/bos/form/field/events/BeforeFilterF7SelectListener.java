// Stand-in for the host's listener called before a picker of a list filter field opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
