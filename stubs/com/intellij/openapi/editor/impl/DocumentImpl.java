// Stand-in for the host IDE's document implementation: holds the text, edits it and tells its listeners.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl extends UserDataHolderBase implements Document {
  private final StringBuilder text;
  private final boolean writeThreadOnly;
  private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
  private boolean readOnly;

  public DocumentImpl(CharSequence text) {
    this(text, false);
  }

  public DocumentImpl(CharSequence text, boolean forUseInNonAWTThread) {
    this.text = new StringBuilder(text);
    this.writeThreadOnly = !forUseInNonAWTThread;
  }

  public boolean isWriteThreadOnly() {
    return writeThreadOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  @Override
  public String getText() {
    return text.toString();
  }

  @Override
  public int getTextLength() {
    return text.length();
  }

  @Override
  public int getLineCount() {
    int lines = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') lines++;
    }
    return lines;
  }

  @Override
  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      offset = text.indexOf("\n", offset) + 1;
      if (offset == 0) throw new IndexOutOfBoundsException("Wrong line: " + line);
    }
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    int end = text.indexOf("\n", getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }

  @Override
  public void insertString(int offset, CharSequence s) {
    replaceString(offset, offset, s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  /**
   * Edits run on any thread and outside a write action: this stub checks only the read-only flag,
   * not write access or the thread chosen at construction as the real document does, and listeners
   * hear only the change after it.
   */
  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    if (readOnly) throw new IllegalStateException("The document is read-only");
    String old = text.substring(startOffset, endOffset);
    text.replace(startOffset, endOffset, s.toString());
    DocumentEvent event = new DocumentEvent(this, startOffset, old, s);
    for (DocumentListener listener : listeners) listener.documentChanged(event);
  }

  @Override
  public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }
}
