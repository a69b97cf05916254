// Stand-in for the host IDE's popup factory: an application service that creates popups.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.popup.list.ListPopupImpl;

public abstract class JBPopupFactory {
  public static JBPopupFactory getInstance() {
    return ApplicationManager.getApplication().getService(JBPopupFactory.class);
  }

  public ListPopup createListPopup(ListPopupStep<?> step) {
    return new ListPopupImpl(null, step);
  }
}
