// Stand-in for the host IDE's color scheme: the attributes each key is drawn with.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.util.concurrent.ConcurrentHashMap;

public final class EditorColorsScheme {
  private final ConcurrentHashMap<TextAttributesKey, TextAttributes> attributes = new ConcurrentHashMap<>();

  public TextAttributes getAttributes(TextAttributesKey key) {
    return attributes.get(key);
  }

  public java.util.Set<TextAttributesKey> getKeys() {
    return attributes.keySet();
  }

  public void setAttributes(TextAttributesKey key, TextAttributes value) {
    attributes.put(key, value);
  }
}
