// Stand-in for the host IDE's key of text attributes in a color scheme.
package com.intellij.openapi.editor.colors;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns keys by external name, so equal names return one shared instance.
 */
public final class TextAttributesKey {
  private static final ConcurrentHashMap<String, TextAttributesKey> keys = new ConcurrentHashMap<>();
  private final String externalName;

  private TextAttributesKey(String externalName) {
    this.externalName = externalName;
  }

  public static TextAttributesKey createTextAttributesKey(String externalName) {
    return keys.computeIfAbsent(externalName, TextAttributesKey::new);
  }

  public String getExternalName() {
    return externalName;
  }

  @Override
  public String toString() {
    return externalName;
  }
}
