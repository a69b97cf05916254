// Stand-in for the host IDE's extension that sets a tool window's extraction mode by its id.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.extensions.ExtensionPointName;

public class ToolWindowExtractorEP {
  public static final ExtensionPointName<ToolWindowExtractorEP> EP_NAME = ExtensionPointName.create("toolWindowExtractorMode");

  public String id;
  public ToolWindowExtractorMode mode;

  public ToolWindowExtractorEP(String id, ToolWindowExtractorMode mode) {
    this.id = id;
    this.mode = mode;
  }
}
