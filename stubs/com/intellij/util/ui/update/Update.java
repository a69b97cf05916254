// Stand-in for the host IDE's queued update: work under an identity; updates with equal identities merge.
package com.intellij.util.ui.update;

import java.util.Objects;

public abstract class Update implements Runnable {
  private final Object identity;

  public Update(Object identity) {
    this.identity = identity;
  }

  public static Update create(Object identity, Runnable runnable) {
    return new Update(identity) {
      @Override
      public void run() {
        runnable.run();
      }
    };
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Update && Objects.equals(identity, ((Update)other).identity);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(identity);
  }
}
