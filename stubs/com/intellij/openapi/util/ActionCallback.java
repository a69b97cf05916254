// Stand-in for the host IDE's callback of an asynchronous action: done runs the waiting runnables.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  public static final ActionCallback DONE = new ActionCallback();

  static {
    DONE.setDone();
  }

  private final List<Runnable> whenDone = new ArrayList<>();
  private boolean done;

  public void setDone() {
    List<Runnable> toRun;
    synchronized (whenDone) {
      if (done) return;
      done = true;
      toRun = new ArrayList<>(whenDone);
      whenDone.clear();
    }
    toRun.forEach(Runnable::run);
  }

  public boolean isDone() {
    synchronized (whenDone) {
      return done;
    }
  }

  public ActionCallback doWhenDone(Runnable runnable) {
    synchronized (whenDone) {
      if (!done) {
        whenDone.add(runnable);
        return this;
      }
    }
    runnable.run();
    return this;
  }
}
