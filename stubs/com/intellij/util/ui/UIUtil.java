// Stand-in for the host IDE's UI utilities over Swing components' client properties.
package com.intellij.util.ui;

import com.intellij.openapi.util.Key;

import javax.swing.JComponent;

public final class UIUtil {
  private static final Key<Boolean> MARKED_AS_SHOWING = Key.create("markedAsShowing");

  private UIUtil() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T getClientProperty(Object component, Key<T> key) {
    return component instanceof JComponent ? (T)((JComponent)component).getClientProperty(key) : null;
  }

  // Marks a component that is not on screen as one to treat as shown
  public static void markAsShowing(JComponent component, boolean value) {
    component.putClientProperty(MARKED_AS_SHOWING, value ? Boolean.TRUE : null);
  }
}
