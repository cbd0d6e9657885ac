// Stand-in for the host's button sets of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
