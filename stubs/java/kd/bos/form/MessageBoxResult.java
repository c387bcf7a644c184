package kd.bos.form;

/** Stand-in for the platform's MessageBoxResult: the button the user pressed in a confirm box. */
public enum MessageBoxResult {
    Yes, Cancel
}
