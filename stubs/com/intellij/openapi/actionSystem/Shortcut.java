// Stand-in for the host IDE's shortcut of an action.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
}
