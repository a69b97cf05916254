// Stand-in for the host IDE's extension that gives the console's default filters of a project.
package com.intellij.execution.filters;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface ConsoleFilterProvider {
  ExtensionPointName<ConsoleFilterProvider> FILTER_PROVIDERS = ExtensionPointName.create("consoleFilterProvider");

  Filter[] getDefaultFilters(Project project);
}
