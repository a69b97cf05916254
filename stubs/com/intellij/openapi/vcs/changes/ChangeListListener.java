// Stand-in for the host IDE's change list listener.
package com.intellij.openapi.vcs.changes;

public interface ChangeListListener {
  default void changeListsChanged() {
  }
}
