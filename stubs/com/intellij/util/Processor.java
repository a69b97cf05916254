// Stand-in for the host IDE's processor callback: handles a value, false to stop.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
