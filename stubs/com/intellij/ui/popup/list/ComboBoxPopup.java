// Stand-in for the host IDE's combo-box popup: the list popup a combo box opens.
package com.intellij.ui.popup.list;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopupStep;

public class ComboBoxPopup extends ListPopupImpl {
  public ComboBoxPopup(Project project, ListPopupStep<?> step) {
    super(project, step);
  }
}
