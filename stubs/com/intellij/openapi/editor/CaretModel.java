// Stand-in for the host IDE's carets of an editor.
package com.intellij.openapi.editor;

import java.util.List;

public interface CaretModel {
  int getCaretCount();

  List<Caret> getAllCarets();
}
