// Stand-in for the host IDE's dialog peer factory: an application service (a plug-in may replace it).
package com.intellij.openapi.ui;

import com.intellij.openapi.application.ApplicationManager;

public abstract class DialogWrapperPeerFactory {
  public static DialogWrapperPeerFactory getInstance() {
    return ApplicationManager.getApplication().getService(DialogWrapperPeerFactory.class);
  }
}
