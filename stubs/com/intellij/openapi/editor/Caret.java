// Stand-in for the host IDE's caret: an offset and a selection.
package com.intellij.openapi.editor;

public interface Caret {
  int getOffset();

  int getSelectionStart();

  int getSelectionEnd();
}
