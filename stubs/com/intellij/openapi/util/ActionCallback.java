// Stand-in for the host IDE's callback of an asynchronous action: whether it is done.
package com.intellij.openapi.util;

public class ActionCallback {
  public static final ActionCallback DONE = new ActionCallback();

  static {
    DONE.setDone();
  }

  private volatile boolean done;

  public void setDone() {
    done = true;
  }

  public boolean isDone() {
    return done;
  }
}
