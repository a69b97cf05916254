// Stand-in for the host IDE's separator between actions of a group.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
  private static final Separator INSTANCE = new Separator();

  public Separator() {
  }

  public Separator(String text) {
    super(text);
  }

  public static Separator getInstance() {
    return INSTANCE;
  }

  // A separator does nothing when performed
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
