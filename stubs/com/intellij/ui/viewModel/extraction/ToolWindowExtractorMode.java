// Stand-in for the host IDE's tool window extraction modes: how a tool window reaches a remote client.
package com.intellij.ui.viewModel.extraction;

public enum ToolWindowExtractorMode {
  DISABLE, MIRROR, PER_CLIENT, PROJECTOR_STEALING, FALLBACK
}
