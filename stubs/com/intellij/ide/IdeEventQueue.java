// Stand-in for the host IDE's event queue: the idle timer, which nothing here waits on.
package com.intellij.ide;

public final class IdeEventQueue {
  private static final IdeEventQueue ourInstance = new IdeEventQueue();

  public static IdeEventQueue getInstance() {
    return ourInstance;
  }

  public void restartIdleTimer() {
  }
}
