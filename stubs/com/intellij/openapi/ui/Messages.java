// Stand-in for the host IDE's message dialogs: headless, a message is written to the log instead of a dialog.
package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public final class Messages {
  private Messages() {
  }

  public static void showInfoMessage(Project project, String message, String title) {
    Logger.getInstance(Messages.class).info(title + ": " + message);
  }
}
