// Stand-in for the host IDE's in-memory virtual file.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * An in-memory file whose name and text never change, unlike the platform's class, where
 * setContent replaces the text.
 */
public class LightVirtualFile extends VirtualFile {
  private final String name;
  private final CharSequence content;

  public LightVirtualFile(String name, CharSequence content) {
    this.name = name;
    this.content = content;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public CharSequence getContent() {
    return content;
  }
}
