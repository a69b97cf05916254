// Stand-in for the host IDE's content implementation.
package com.intellij.ui.content.impl;

import com.intellij.ui.content.Content;

import javax.swing.JComponent;

public class ContentImpl implements Content {
  private final JComponent component;
  private String displayName;

  public ContentImpl(JComponent component, String displayName) {
    this.component = component;
    this.displayName = displayName;
  }

  @Override
  public JComponent getComponent() {
    return component;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String getTabName() {
    // Always the display name, because this stub keeps no separate tab name, unlike IntelliJ,
    // which returns a set tab name first.
    return displayName;
  }

  @Override
  public String toString() {
    return displayName;
  }
}
