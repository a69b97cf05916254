// Stand-in for the host IDE's message dialog service: an application service (a plug-in may replace it).
package com.intellij.openapi.ui.messages;

import com.intellij.openapi.application.ApplicationManager;

public abstract class MessagesService {
  public static MessagesService getInstance() {
    return ApplicationManager.getApplication().getService(MessagesService.class);
  }
}
