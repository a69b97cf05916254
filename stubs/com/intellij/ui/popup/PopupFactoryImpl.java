// Stand-in for the host IDE's own popup factory (the host registers it as the JBPopupFactory service) and its
// action-group popup, the list popup of an action group's items.
package com.intellij.ui.popup;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.ui.popup.list.ListPopupImpl;

public class PopupFactoryImpl extends JBPopupFactory {
  public static class ActionGroupPopup extends ListPopupImpl {
    public ActionGroupPopup(Project project, ListPopupStep<?> step) {
      super(project, step);
    }
  }
}
