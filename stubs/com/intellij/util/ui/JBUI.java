// Stand-in for the host IDE's UI constants: scaled borders and the theme's colours.
package com.intellij.util.ui;

import java.awt.Color;
import javax.swing.border.Border;

public final class JBUI {
  private JBUI() {
  }

  public static final class Borders {
    private Borders() {
    }

    public static Border empty(int top, int left, int bottom, int right) {
      return new JBEmptyBorder(top, left, bottom, right);
    }
  }

  public static final class CurrentTheme {
    private CurrentTheme() {
    }

    public static final class Validator {
      private Validator() {
      }

      /**
       * These colours are fixed here, unlike the IDE, which takes them from the current theme.
       */
      public static Color warningBackgroundColor() {
        return new Color(0xFFF8E3);
      }

      public static Color warningBorderColor() {
        return new Color(0xE0A800);
      }
    }
  }
}
