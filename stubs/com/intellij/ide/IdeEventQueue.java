// Stand-in for the host IDE's event queue: keeps when the user was last active (the idle timer's start).
package com.intellij.ide;

public final class IdeEventQueue {
  private static final IdeEventQueue ourInstance = new IdeEventQueue();
  private volatile long myLastActivity = System.currentTimeMillis();

  public static IdeEventQueue getInstance() {
    return ourInstance;
  }

  public void restartIdleTimer() {
    myLastActivity = System.currentTimeMillis();
  }
}
