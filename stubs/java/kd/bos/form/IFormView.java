package kd.bos.form;

/** Stand-in for the platform's IFormView (only the member the module's util code uses). */
public interface IFormView {
    void showMessage(String msg, String detail, MessageTypes type);
}
