package kd.bos.form.control.events;

/** Stand-in for the platform's ProgresssListener (sic): hears the ticks of a running progress bar. */
public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
