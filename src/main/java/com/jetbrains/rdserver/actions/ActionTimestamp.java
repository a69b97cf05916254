package com.jetbrains.rdserver.actions;

/**
 * The state a guest's action was invoked on (an editor, its carets, ...), as the guest saw it.
 * Declared in Java so that Kotlin implementations may override {@code getData()} and read it as {@code data}.
 */
public interface ActionTimestamp {
  /** The host object the timestamp stands for, or null when it is gone. */
  Object getData();
}
