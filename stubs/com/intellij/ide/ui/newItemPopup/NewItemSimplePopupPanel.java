// Stand-in for the host IDE's new-item popup panel (a name field above a list of kinds).
package com.intellij.ide.ui.newItemPopup;

import javax.swing.JPanel;
import java.awt.BorderLayout;

public class NewItemSimplePopupPanel extends JPanel {
  public NewItemSimplePopupPanel() {
    super(new BorderLayout());
  }
}
