// Stand-in for the host IDE's change list manager: a project service that tells listeners when changes move.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

public abstract class ChangeListManager {
  public static ChangeListManager getInstance(Project project) {
    return project.getService(ChangeListManager.class);
  }

  public abstract void addChangeListListener(ChangeListListener listener, Disposable disposable);
}
