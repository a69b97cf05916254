// Stand-in for the host IDE's popup factory: an application service that creates popups.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.application.ApplicationManager;

import javax.swing.JList;
import java.util.List;
import java.util.Vector;

public abstract class JBPopupFactory {
  public static JBPopupFactory getInstance() {
    return ApplicationManager.getApplication().getService(JBPopupFactory.class);
  }

  /** A builder of a popup that lets the user choose among the items. */
  public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
    return new PopupChooserBuilder<>(new JList<T>(new Vector<T>(items)));
  }
}
