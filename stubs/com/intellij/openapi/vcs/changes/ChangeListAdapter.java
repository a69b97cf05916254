// Stand-in for the host IDE's change list listener adapter.
package com.intellij.openapi.vcs.changes;

public abstract class ChangeListAdapter implements ChangeListListener {
}
