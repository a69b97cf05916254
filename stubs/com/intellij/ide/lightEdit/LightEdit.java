// Stand-in for the host IDE's light-edit mode: the host here opens full projects only, so none is light-edit's.
package com.intellij.ide.lightEdit;

import com.intellij.openapi.project.Project;

public final class LightEdit {
  private LightEdit() {
  }

  public static boolean owns(Project project) {
    return false;
  }
}
