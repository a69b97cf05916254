// Stand-in for the host IDE's popup event: the popup and whether it was closed with OK.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  private final JBPopup myPopup;
  private final boolean myOk;

  public LightweightWindowEvent(JBPopup popup) {
    this(popup, false);
  }

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    myPopup = popup;
    myOk = ok;
  }

  public JBPopup asPopup() {
    return myPopup;
  }

  public boolean isOk() {
    return myOk;
  }
}
