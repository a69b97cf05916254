// Stand-in for the host IDE's icon set (plain empty icons: the host UI is never shown here).
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
  private AllIcons() {
  }

  public static final class General {
    public static final Icon Warning = new ImageIcon();

    private General() {
    }
  }
}
