// Stand-in for the host IDE's parameter info controller: the hint of one call's parameters in an editor.
// How the hint reaches a thin client is the host's own business: subclasses say it in syncHintWithThinClient.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public abstract class ParameterInfoControllerBase {
  private static final Key<ParameterInfoControllerBase> CONTROLLER_KEY = Key.create("ParameterInfoController");

  public final Project myProject;
  public final Editor myEditor;
  public final ParameterInfoControllerData myParameterInfoControllerData;
  public final boolean mySingleParameterInfo;
  public boolean myDisposed;
  private final boolean preservedOnHintHidden;
  private boolean hintShown;

  protected ParameterInfoControllerBase(Project project, Editor editor, ParameterInfoControllerData data,
                                        boolean singleParameterInfo, boolean preservedOnHintHidden) {
    myProject = project;
    myEditor = editor;
    myParameterInfoControllerData = data;
    mySingleParameterInfo = singleParameterInfo;
    this.preservedOnHintHidden = preservedOnHintHidden;
    editor.putUserData(CONTROLLER_KEY, this);
  }

  public static ParameterInfoControllerBase findController(Editor editor) {
    return editor.getUserData(CONTROLLER_KEY);
  }

  /**
   * This stub ignores anyType and returns only the flag set by showHint, hideHint and dispose,
   * whereas IntelliJ checks a real hint popup.
   */
  public boolean isHintShown(boolean anyType) {
    return hintShown;
  }

  /**
   * Only sets a flag here; nothing is displayed, unlike IntelliJ, where showHint puts a hint popup
   * in the editor.
   */
  public void showHint() {
    hintShown = true;
  }

  public void hideHint() {
    hintShown = false;
  }

  public boolean isPreservedOnHintHidden() {
    return preservedOnHintHidden;
  }

  public void dispose() {
    myDisposed = true;
    hintShown = false;
  }

  /** The hint's model as it stands now. */
  public Model updateUi(boolean singleParameterInfo) {
    Model model = new Model();
    model.descriptors = myParameterInfoControllerData.descriptors;
    model.current = myParameterInfoControllerData.currentParameterIndex;
    return model;
  }

  public abstract void syncHintWithThinClient(Model model);

  public static final class Model {
    public Object[] descriptors;
    public int current = -1;
    public Project project;
    public TextRange range;
    public Editor editor;
  }

  public static final class ParameterInfoControllerData {
    public final Object[] descriptors;
    public final PsiElement parameterOwner;
    public Object highlighted;
    public int currentParameterIndex = -1;

    public ParameterInfoControllerData(Object[] descriptors, PsiElement parameterOwner) {
      this.descriptors = descriptors;
      this.parameterOwner = parameterOwner;
    }

    public PsiElement getParameterOwner() {
      return parameterOwner;
    }
  }
}
