// Stand-in for the host's ways a form can be shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer
}
