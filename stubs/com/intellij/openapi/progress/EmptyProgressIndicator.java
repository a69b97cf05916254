// Stand-in for the host IDE's progress indicator that no UI shows: it only keeps its text.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile String myText;

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public void setText(String text) {
    myText = text;
  }
}
