// Stand-in for the host IDE's extension that serves a tool window to a client through a view model.
package com.intellij.ui.viewModel.extraction;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ToolWindowViewModelExtractor {
  ExtensionPointName<ToolWindowViewModelExtractor> EP_NAME = ExtensionPointName.create("toolWindowViewModelExtractor");

  boolean isApplicable(String toolWindowId, ClientId clientId);

  ToolWindowExtractorMode getMode();
}
