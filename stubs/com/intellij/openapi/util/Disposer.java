// Stand-in for the host IDE's Disposer: keeps a parent/child tree of disposables; disposing a parent
// disposes its children first, newest first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

/**
 * Keeps static identity maps of parents and children, and disposes each child, newest first,
 * before its parent, at most once per disposable.
 */
public final class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
  private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

  private Disposer() {
  }

  public static Disposable newDisposable() {
    return newDisposable("newDisposable");
  }

  public static Disposable newDisposable(String debugName) {
    return new Disposable() {
      @Override
      public void dispose() {
      }

      @Override
      public String toString() {
        return debugName;
      }
    };
  }

  public static void register(Disposable parent, Disposable child) {
    boolean parentDisposed;
    synchronized (children) {
      parentDisposed = disposed.contains(parent);
      if (!parentDisposed) {
        Disposable oldParent = parents.put(child, parent);
        if (oldParent != null) children.get(oldParent).remove(child);
        children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
      }
    }
    if (parentDisposed) dispose(child);
  }

  public static boolean isDisposed(Disposable disposable) {
    synchronized (children) {
      return disposed.contains(disposable);
    }
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> toDispose;
    synchronized (children) {
      if (!disposed.add(disposable)) return;
      toDispose = children.remove(disposable);
      Disposable parent = parents.remove(disposable);
      if (parent != null && children.containsKey(parent)) children.get(parent).remove(disposable);
    }
    if (toDispose != null) {
      for (int i = toDispose.size() - 1; i >= 0; i--) {
        Disposable child = toDispose.get(i);
        synchronized (children) {
          parents.remove(child);
        }
        dispose(child);
      }
    }
    disposable.dispose();
  }
}
