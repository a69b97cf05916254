// Stand-in for the host IDE's plugin descriptor: where the plugin is installed.
package com.intellij.ide.plugins;

import java.nio.file.Path;

public final class IdeaPluginDescriptor {
  private final Path myPluginPath;

  public IdeaPluginDescriptor(Path pluginPath) {
    myPluginPath = pluginPath;
  }

  public Path getPluginPath() {
    return myPluginPath;
  }
}
