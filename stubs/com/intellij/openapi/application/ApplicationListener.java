// Stand-in for the host IDE's listener of application actions.
package com.intellij.openapi.application;

public interface ApplicationListener {
  default void writeActionStarted(Object action) {
  }
}
