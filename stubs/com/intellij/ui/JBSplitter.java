// Stand-in for the host IDE's splitter: a panel split (vertically or not) at a proportion.
package com.intellij.ui;

import javax.swing.JPanel;

public class JBSplitter extends JPanel {
  private final boolean myVertical;
  private final float myProportion;

  public JBSplitter(boolean vertical, float proportion) {
    myVertical = vertical;
    myProportion = proportion;
  }

  public boolean isVertical() {
    return myVertical;
  }

  public float getProportion() {
    return myProportion;
  }
}
