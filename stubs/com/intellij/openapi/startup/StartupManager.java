// Stand-in for the host IDE's startup manager: a project service; a project of this host is initialized once it is
// open, so the activity runs at once.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public class StartupManager {
  public static StartupManager getInstance(Project project) {
    return project.getService(StartupManager.class);
  }

  public void runWhenProjectIsInitialized(Runnable action) {
    action.run();
  }
}
