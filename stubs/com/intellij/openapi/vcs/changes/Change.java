// Stand-in for the host IDE's version-control change of one file.
package com.intellij.openapi.vcs.changes;

public class Change {
}
