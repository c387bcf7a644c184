package kd.bos.form;

/** Stand-in for the platform's ShowType: how a form is opened. */
public enum ShowType {
    Modal, MainNewTabPage
}
