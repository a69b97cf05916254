// Stand-in for the host IDE's listener of document changes.
package com.intellij.openapi.editor.event;

public interface DocumentListener {
  void documentChanged(DocumentEvent event);
}
