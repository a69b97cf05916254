// Stand-in for the host IDE's extended tool window: decorator, internal type, stretching, extra actions.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowType;
import com.intellij.openapi.wm.impl.InternalDecorator;
import com.intellij.ui.content.ContentManager;

import java.awt.event.InputEvent;
import java.util.List;

public interface ToolWindowEx extends ToolWindow {
  InternalDecorator getDecorator();

  ToolWindowType getInternalType();

  void installWatcher(ContentManager contentManager);

  void showContentPopup(InputEvent inputEvent);

  void setTitleActions(List<? extends AnAction> actions);

  void stretchWidth(int value);

  void stretchHeight(int value);

  void setAdditionalGearActions(ActionGroup additionalGearActions);

  void setTabActions(AnAction... actions);

  void setTabDoubleClickActions(List<AnAction> actions);
}
