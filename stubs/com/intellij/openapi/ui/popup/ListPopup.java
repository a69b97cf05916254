// Stand-in for the host IDE's list popup: a popup over a list step.
package com.intellij.openapi.ui.popup;

public interface ListPopup extends JBPopup {
  ListPopupStep getListStep();
}
