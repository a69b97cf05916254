// Stand-in for the host IDE's map-backed user data holder.
package com.intellij.openapi.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores user data in a concurrent map, where a null value removes the key.
 */
public class UserDataHolderBase implements UserDataHolder {
  private final ConcurrentHashMap<Key<?>, Object> userData = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getUserData(Key<T> key) {
    return (T)userData.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) userData.remove(key);
    else userData.put(key, value);
  }
}
