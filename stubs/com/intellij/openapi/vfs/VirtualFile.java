// Stand-in for the host IDE's virtual file: a named file whose text can be read.
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  public abstract String getName();

  public abstract CharSequence getContent();

  @Override
  public String toString() {
    return getName();
  }
}
