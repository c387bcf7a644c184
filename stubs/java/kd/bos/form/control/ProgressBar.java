package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** Stand-in for the platform's ProgressBar: while started, each tick of the client asks the listeners for the progress. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) { listeners.add(listener); }

    public void start() { started = true; }

    public void stop() { started = false; }

    public boolean isStarted() { return started; }

    /** The platform's part: one tick of the running bar; returns the progress the listeners set. */
    public int tick() {
        if (started) {
            ProgressEvent event = new ProgressEvent(this, progress);
            for (ProgresssListener listener : listeners) {
                listener.onProgress(event);
            }
            progress = event.getProgress();
        }
        return progress;
    }
}
