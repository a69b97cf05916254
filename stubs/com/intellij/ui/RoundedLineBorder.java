// Stand-in for the host IDE's rounded line border: a Swing line border with rounded corners.
package com.intellij.ui;

import javax.swing.border.LineBorder;
import java.awt.Color;

public class RoundedLineBorder extends LineBorder {
  public RoundedLineBorder(Color color, int thickness) {
    super(color, thickness, true);
  }
}
