// Stand-in for the host IDE's application: the application-level service owner and its event thread.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void invokeLater(Runnable runnable, ModalityState state);

  void invokeAndWait(Runnable runnable);

  boolean isDispatchThread();

  void assertIsDispatchThread();

  boolean isHeadlessEnvironment();

  boolean isUnitTestMode();

  boolean isInternal();

  boolean isEAP();

  void addApplicationListener(ApplicationListener listener, Disposable parent);
}
