// Stand-in for the host IDE's progress indicator: the text of what a background task is doing.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  String getText();

  void setText(String text);
}
