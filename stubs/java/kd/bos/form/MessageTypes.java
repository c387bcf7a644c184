package kd.bos.form;

/** Stand-in for the platform's MessageTypes (only the member the module's util code uses). */
public enum MessageTypes {
    ImageWithText_m
}
