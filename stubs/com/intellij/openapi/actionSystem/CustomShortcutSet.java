// Stand-in for the host IDE's shortcut set made of given shortcuts or keystrokes.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

/**
 * Copies shortcuts in and out; each keystroke becomes a one-keystroke keyboard shortcut.
 */
public final class CustomShortcutSet implements ShortcutSet {
  public static final CustomShortcutSet EMPTY = new CustomShortcutSet(new Shortcut[0]);

  private final Shortcut[] shortcuts;

  public CustomShortcutSet(Shortcut... shortcuts) {
    this.shortcuts = shortcuts.clone();
  }

  public CustomShortcutSet(KeyStroke... keyStrokes) {
    shortcuts = new Shortcut[keyStrokes.length];
    for (int i = 0; i < keyStrokes.length; i++) shortcuts[i] = new KeyboardShortcut(keyStrokes[i], null);
  }

  @Override
  public Shortcut[] getShortcuts() {
    return shortcuts.clone();
  }
}
