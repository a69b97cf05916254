// Stand-in for the host IDE's content of a tool window: a component under a display name.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface Content {
  JComponent getComponent();

  String getDisplayName();

  void setDisplayName(String displayName);

  String getTabName();
}
