// Stand-in for the host IDE's project: the project-level service owner.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  String getName();
}
