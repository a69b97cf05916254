// Stand-in for the host IDE's insets given unscaled and kept scaled by the UI scale factor.
package com.intellij.util.ui;

import com.intellij.ui.scale.JBUIScale;

import java.awt.Insets;

public class JBInsets extends Insets {
  public JBInsets(int top, int left, int bottom, int right) {
    super(JBUIScale.scale(top), JBUIScale.scale(left), JBUIScale.scale(bottom), JBUIScale.scale(right));
  }
}
