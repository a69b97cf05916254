// Stand-in for the host IDE's data manager implementation: finds a component's data provider.
package com.intellij.ide.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataProvider;

import javax.swing.JComponent;

public final class DataManagerImpl {
  private DataManagerImpl() {
  }

  // The component itself when it provides data, else the provider registered on it
  public static DataProvider getDataProvider(JComponent component) {
    if (component instanceof DataProvider) return (DataProvider)component;
    return (DataProvider)component.getClientProperty(DataManager.CLIENT_PROPERTY_DATA_PROVIDER);
  }
}
