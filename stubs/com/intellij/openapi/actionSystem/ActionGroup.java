// Stand-in for the host IDE's action group: an action whose children are actions, shown in place or as a popup.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
  private boolean popup;

  public ActionGroup() {
  }

  public ActionGroup(String text, boolean popup) {
    super(text);
    this.popup = popup;
  }

  public boolean isPopup() {
    return popup;
  }

  public void setPopup(boolean popup) {
    this.popup = popup;
  }

  public abstract AnAction[] getChildren(AnActionEvent e);

  // Performing a group itself does nothing: its children are the actions
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
