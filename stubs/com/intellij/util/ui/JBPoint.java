// Stand-in for the host IDE's point given unscaled and kept scaled by the UI scale factor.
package com.intellij.util.ui;

import com.intellij.ui.scale.JBUIScale;

import java.awt.Point;

public class JBPoint extends Point {
  public JBPoint(int x, int y) {
    super(JBUIScale.scale(x), JBUIScale.scale(y));
  }
}
