// Stand-in for the host IDE's action manager (an application service): actions registered under ids.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class ActionManager {
  private final Map<String, AnAction> actions = new HashMap<>();
  private final Map<AnAction, String> ids = new IdentityHashMap<>();

  public static ActionManager getInstance() {
    return ApplicationManager.getApplication().getService(ActionManager.class);
  }

  /**
   * An id that is already taken is silently overwritten here, while the IDE logs an error and
   * keeps the first action.
   */
  public synchronized void registerAction(String actionId, AnAction action) {
    actions.put(actionId, action);
    ids.put(action, actionId);
  }

  public synchronized AnAction getAction(String actionId) {
    return actions.get(actionId);
  }

  public synchronized String getId(AnAction action) {
    return ids.get(action);
  }
}
