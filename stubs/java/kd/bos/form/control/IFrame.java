package kd.bos.form.control;

/** Stand-in for the platform's IFrame control: the page it shows. */
public class IFrame extends Control {
    private String src;

    public IFrame(String key) {
        super(key);
    }

    public void setSrc(String src) { this.src = src; }

    public String getSrc() { return src; }
}
