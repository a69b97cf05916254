// Stand-in for the host IDE's editor: a view of a document in a project with its carets.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Editor extends UserDataHolder {
  Document getDocument();

  Project getProject();

  CaretModel getCaretModel();

  boolean isDisposed();
}
