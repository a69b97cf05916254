// Stand-in for the host IDE's UI scaling: sizes times the user scale factor (1 unless the host sets another).
package com.intellij.ui.scale;

public final class JBUIScale {
  private static volatile float userScaleFactor = 1f;

  private JBUIScale() {
  }

  public static float scale(float value) {
    return value * userScaleFactor;
  }

  public static int scale(int value) {
    return Math.round(value * userScaleFactor);
  }
}
