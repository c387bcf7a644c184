package kd.bos.form.control;

/** Stand-in for the platform's Label control: the text it shows. */
public class Label extends Control {
    private String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) { this.text = text; }

    public String getText() { return text; }
}
