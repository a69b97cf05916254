// Stand-in for the host IDE's range highlighter: a range of a document drawn with text attributes.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.UserDataHolder;

public interface RangeHighlighter extends UserDataHolder {
  int getStartOffset();

  int getEndOffset();

  TextAttributesKey getTextAttributesKey();

  TextAttributes getTextAttributes();

  GutterIconRenderer getGutterIconRenderer();
}
