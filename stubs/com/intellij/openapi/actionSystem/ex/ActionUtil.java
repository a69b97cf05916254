// Stand-in for the host IDE's action utilities: actions recorded on components, update and perform.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActionUtil {
  private static final Object ACTIONS_KEY = new Object();

  private ActionUtil() {
  }

  @SuppressWarnings("unchecked")
  public static List<AnAction> getActions(JComponent component) {
    Object actions = component.getClientProperty(ACTIONS_KEY);
    return actions == null ? Collections.emptyList() : Collections.unmodifiableList((List<AnAction>)actions);
  }

  @SuppressWarnings("unchecked")
  public static void registerAction(JComponent component, AnAction action) {
    List<AnAction> actions = (List<AnAction>)component.getClientProperty(ACTIONS_KEY);
    if (actions == null) component.putClientProperty(ACTIONS_KEY, actions = new ArrayList<>());
    if (!actions.contains(action)) actions.add(action);
  }

  // Updates the action's presentation in the event; true when it may be performed
  public static boolean lastUpdateAndCheckDumb(AnAction action, AnActionEvent e, boolean visibilityMatters) {
    // There is no indexing check here, while the IDE also disables actions that are not dumb-aware
    // during indexing.
    action.update(e);
    return e.getPresentation().isEnabled() && (!visibilityMatters || e.getPresentation().isVisible());
  }

  public static void performActionDumbAwareWithCallbacks(AnAction action, AnActionEvent e, DataContext dataContext) {
    // Calls the action directly, with none of the before and after listener callbacks the IDE
    // fires.
    action.actionPerformed(e);
  }
}
