// Stand-in for the host's listener of row clicks in a grid (the code only implements it; it calls no member).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
