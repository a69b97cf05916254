// Stand-in for the host IDE's action group that holds a fixed list of children.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> children = new ArrayList<>();

  public DefaultActionGroup(AnAction... actions) {
    children.addAll(Arrays.asList(actions));
  }

  public DefaultActionGroup(String text, boolean popup) {
    super(text, popup);
  }

  public void add(AnAction action) {
    children.add(action);
  }

  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return children.toArray(new AnAction[0]);
  }
}
