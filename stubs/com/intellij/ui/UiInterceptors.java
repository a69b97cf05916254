// Stand-in for the host IDE's UI interceptors: registered interceptors are asked first when a popup is shown and may
// take it over, in which case the host does not show it.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UiInterceptors {
  private static final List<PersistentUiInterceptor<?>> ourPersistent = new CopyOnWriteArrayList<>();

  private UiInterceptors() {
  }

  /** Keeps the interceptor registered until the parent is disposed. */
  public static void registerPersistent(Disposable parent, PersistentUiInterceptor<?> interceptor) {
    ourPersistent.add(interceptor);
    Disposer.register(parent, () -> ourPersistent.remove(interceptor));
  }

  /** True when a registered interceptor took the component. */
  public static boolean tryIntercept(Object component, RelativePoint relativePoint) {
    for (PersistentUiInterceptor<?> interceptor : ourPersistent) {
      if (interceptor.intercept(component, relativePoint)) return true;
    }
    return false;
  }

  public abstract static class PersistentUiInterceptor<T> {
    private final Class<T> myClass;

    public PersistentUiInterceptor(Class<T> componentClass) {
      myClass = componentClass;
    }

    public abstract void doIntercept(T component, RelativePoint relativePoint);

    public boolean shouldIntercept(T component) {
      return true;
    }

    public boolean shouldIntercept(T component, RelativePoint relativePoint) {
      return shouldIntercept(component);
    }

    boolean intercept(Object component, RelativePoint relativePoint) {
      if (!myClass.isInstance(component)) return false;
      T typed = myClass.cast(component);
      if (!shouldIntercept(typed, relativePoint)) return false;
      doIntercept(typed, relativePoint);
      return true;
    }
  }
}
