// Stand-in for the host IDE's plugin core: the IDE runs from sources when its classes come from a directory, not a jar.
package com.intellij.ide.plugins;

import java.nio.file.Files;

public final class PluginManagerCore {
  private PluginManagerCore() {
  }

  public static boolean isRunningFromSources() {
    IdeaPluginDescriptor own = PluginManager.getPluginByClass(PluginManagerCore.class);
    return own != null && Files.isDirectory(own.getPluginPath());
  }
}
