// Stand-in for the host IDE's empty border whose insets are scaled JBInsets.
package com.intellij.util.ui;

import javax.swing.border.EmptyBorder;
import java.awt.Component;
import java.awt.Insets;

public class JBEmptyBorder extends EmptyBorder {
  private final JBInsets insets;

  public JBEmptyBorder(int top, int left, int bottom, int right) {
    this(new JBInsets(top, left, bottom, right));
  }

  private JBEmptyBorder(JBInsets insets) {
    super(insets);
    this.insets = insets;
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return (Insets)insets.clone();
  }
}
