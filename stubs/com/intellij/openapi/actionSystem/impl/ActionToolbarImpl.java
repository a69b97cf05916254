// Stand-in for the host IDE's toolbar component showing an action group at a place.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionGroup;

import javax.swing.JPanel;

public class ActionToolbarImpl extends JPanel {
  private final String place;

  public ActionToolbarImpl(String place, ActionGroup actionGroup) {
    this.place = place;
  }

  public String getPlace() {
    return place;
  }
}
