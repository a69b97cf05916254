// Stand-in for the host IDE's color chooser service: an application service (a plug-in may replace it).
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;

public abstract class ColorChooserService {
  public static ColorChooserService getInstance() {
    return ApplicationManager.getApplication().getService(ColorChooserService.class);
  }
}
