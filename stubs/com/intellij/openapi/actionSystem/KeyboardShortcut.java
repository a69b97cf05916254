// Stand-in for the host IDE's keyboard shortcut: one keystroke, or two pressed one after the other.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class KeyboardShortcut extends Shortcut {
  private final KeyStroke firstKeyStroke;
  private final KeyStroke secondKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
    this.firstKeyStroke = firstKeyStroke;
    this.secondKeyStroke = secondKeyStroke;
  }

  public KeyStroke getFirstKeyStroke() {
    return firstKeyStroke;
  }

  public KeyStroke getSecondKeyStroke() {
    return secondKeyStroke;
  }

  @Override
  public String toString() {
    return secondKeyStroke == null ? String.valueOf(firstKeyStroke) : firstKeyStroke + ", " + secondKeyStroke;
  }
}
