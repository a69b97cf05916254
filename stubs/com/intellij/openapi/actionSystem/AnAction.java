// Stand-in for the host IDE's action: a presentation, a shortcut set and what it does when performed.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.ex.ActionUtil;

import javax.swing.JComponent;

public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();
  private ShortcutSet shortcutSet = CustomShortcutSet.EMPTY;

  public AnAction() {
  }

  public AnAction(String text) {
    templatePresentation.setText(text);
  }

  public final Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public final ShortcutSet getShortcutSet() {
    return shortcutSet;
  }

  public final void setShortcutSet(ShortcutSet shortcutSet) {
    this.shortcutSet = shortcutSet;
  }

  // The action takes the shortcut set and is recorded on the component (see ActionUtil.getActions)
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) {
    setShortcutSet(shortcutSet);
    if (component != null) ActionUtil.registerAction(component, this);
  }

  public void update(AnActionEvent e) {
  }

  public abstract void actionPerformed(AnActionEvent e);

  @Override
  public String toString() {
    return String.valueOf(templatePresentation.getText());
  }
}
