// Stand-in for the host's answers to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
