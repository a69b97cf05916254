// Stand-in for the host IDE's plugin manager: a class's plugin is the jar or directory it was loaded from.
package com.intellij.ide.plugins;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;

public final class PluginManager {
  private PluginManager() {
  }

  public static IdeaPluginDescriptor getPluginByClass(Class<?> aClass) {
    CodeSource source = aClass.getProtectionDomain().getCodeSource();
    if (source == null) return null;
    try {
      return new IdeaPluginDescriptor(Path.of(source.getLocation().toURI()));
    }
    catch (URISyntaxException e) {
      return null;
    }
  }
}
