// Stand-in for the host IDE's factory of tool window contents (an application service).
package com.intellij.ui.content;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.content.impl.ContentImpl;

import javax.swing.JComponent;

public class ContentFactory {
  public static ContentFactory getInstance() {
    return ApplicationManager.getApplication().getService(ContentFactory.class);
  }

  public Content createContent(JComponent component, String displayName, boolean isLockable) {
    return new ContentImpl(component, displayName);
  }
}
