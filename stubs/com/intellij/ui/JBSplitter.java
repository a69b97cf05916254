// Stand-in for the host IDE's splitter: a panel (nothing here splits it).
package com.intellij.ui;

import javax.swing.JPanel;

public class JBSplitter extends JPanel {
  public JBSplitter(boolean vertical, float proportion) {
  }
}
