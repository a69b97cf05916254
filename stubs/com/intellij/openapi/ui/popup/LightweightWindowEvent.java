// Stand-in for the host IDE's popup event: whether the popup was closed with OK.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  private final boolean myOk;

  public LightweightWindowEvent(JBPopup popup) {
    this(popup, false);
  }

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    myOk = ok;
  }

  public boolean isOk() {
    return myOk;
  }
}
