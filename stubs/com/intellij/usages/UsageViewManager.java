// Stand-in for the host IDE's usage view manager: a project service (a plug-in may replace it).
package com.intellij.usages;

import com.intellij.openapi.project.Project;

public abstract class UsageViewManager {
  public static UsageViewManager getInstance(Project project) {
    return project.getService(UsageViewManager.class);
  }
}
