// Stand-in for the host IDE's merging update queue: queued updates run on the Swing event thread once the
// merging time span has passed since the first of them; an update equal to a waiting one replaces it.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MergingUpdateQueue implements Disposable {
  // The modality-state component of a queue that runs in any modality
  public static final JComponent ANY_COMPONENT = new JPanel();

  private final String name;
  private final Map<Update, Update> waiting = new LinkedHashMap<>();
  private final Timer timer;
  private boolean disposed;

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent) {
    this(name, mergingTimeSpan, isActive, modalityStateComponent, null);
  }

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent,
                            Disposable parent) {
    this.name = name;
    timer = new Timer(mergingTimeSpan, e -> flush());
    timer.setRepeats(false);
    if (parent != null) Disposer.register(parent, this);
  }

  public void queue(Update update) {
    synchronized (waiting) {
      if (disposed) return;
      waiting.put(update, update);
      if (!timer.isRunning()) timer.start();
    }
  }

  // Runs the waiting updates now, on the calling thread
  public void flush() {
    List<Update> updates;
    synchronized (waiting) {
      updates = new ArrayList<>(waiting.values());
      waiting.clear();
    }
    for (Update update : updates) update.run();
  }

  @Override
  public void dispose() {
    synchronized (waiting) {
      disposed = true;
      waiting.clear();
      timer.stop();
    }
  }

  @Override
  public String toString() {
    return "MergingUpdateQueue " + name;
  }
}
