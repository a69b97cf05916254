// Stand-in for the host IDE's auto-popup controller of a project (a project service): shows the parameter info
// hint of an editor again.
package com.intellij.codeInsight;

import com.intellij.codeInsight.hint.ParameterInfoControllerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class AutoPopupController {
  public static AutoPopupController getInstance(Project project) {
    return project.getService(AutoPopupController.class);
  }

  public void autoPopupParameterInfo(Editor editor, PsiElement highlightedMethod) {
    ParameterInfoControllerBase controller = ParameterInfoControllerBase.findController(editor);
    if (controller != null && !controller.myDisposed) controller.showHint();
  }
}
