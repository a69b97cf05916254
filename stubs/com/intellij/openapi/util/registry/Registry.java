// Stand-in for the host IDE's registry of advanced settings: values the host set, by key.
package com.intellij.openapi.util.registry;

import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

  private Registry() {
  }

  public static void setValue(String key, String value) {
    values.put(key, value);
  }

  public static boolean is(String key) {
    return Boolean.parseBoolean(values.get(key));
  }

  public static String stringValue(String key) {
    return values.getOrDefault(key, "");
  }
}
