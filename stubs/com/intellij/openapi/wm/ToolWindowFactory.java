// Stand-in for the host IDE's tool window factory: says whether the window is available and fills it.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
  default boolean shouldBeAvailable(Project project) {
    return true;
  }

  default void init(ToolWindow toolWindow) {
  }

  void createToolWindowContent(Project project, ToolWindow toolWindow);
}
