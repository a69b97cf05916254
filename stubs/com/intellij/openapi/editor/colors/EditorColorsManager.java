// Stand-in for the host IDE's color scheme manager (an application service).
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.application.ApplicationManager;

public class EditorColorsManager {
  private final EditorColorsScheme globalScheme = new EditorColorsScheme();

  public static EditorColorsManager getInstance() {
    return ApplicationManager.getApplication().getService(EditorColorsManager.class);
  }

  public EditorColorsScheme getGlobalScheme() {
    return globalScheme;
  }
}
