// Stand-in for the host IDE's show-diff action: headless, the diff of the changes is written to the log.
package com.intellij.openapi.vcs.changes.actions.diff;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;

public final class ShowDiffAction {
  private ShowDiffAction() {
  }

  public static void showDiffForChange(Project project, Iterable<? extends Change> changes) {
    Logger.getInstance(ShowDiffAction.class).info("diff of " + changes);
  }
}
