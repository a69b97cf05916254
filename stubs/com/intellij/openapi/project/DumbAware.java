// Stand-in for the host IDE's marker of what may run while indexes are being built.
package com.intellij.openapi.project;

public interface DumbAware {
}
