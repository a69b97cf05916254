// Stand-in for the host IDE's tool window manager: the project's service that shows, hides, activates and
// unregisters its tool windows (the host registers the implementation).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public abstract class ToolWindowManager {
  public static ToolWindowManager getInstance(Project project) {
    return project.getService(ToolWindowManager.class);
  }

  public abstract ToolWindow getToolWindow(String id);

  public abstract void showToolWindow(String id);

  public abstract void hideToolWindow(String id, boolean hideSide);

  public abstract void activateToolWindow(String id, Runnable runnable, boolean autoFocusContents);

  public abstract boolean isActiveToolWindow(String id);

  public abstract void unregisterToolWindow(String id);
}
