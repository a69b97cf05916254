// Stand-in for the host IDE's data manager: the host (or a plug-in) registers a data provider on a component.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataProvider;

import javax.swing.JComponent;

public final class DataManager {
  public static final Object CLIENT_PROPERTY_DATA_PROVIDER = new Object();

  private DataManager() {
  }

  public static void registerDataProvider(JComponent component, DataProvider provider) {
    component.putClientProperty(CLIENT_PROPERTY_DATA_PROVIDER, provider);
  }
}
