// Stand-in for the host IDE's heavy console filter: one that also scans the whole document in the background.
package com.intellij.execution.filters;

import com.intellij.openapi.editor.Document;

import java.util.function.Consumer;

public interface FilterMixin {
  boolean shouldRunHeavy();

  void applyHeavyFilter(Document document, int startOffset, int startLineNumber, Consumer<? super Filter.Result> consumer);
}
