// Stand-in for the host IDE's platform checks: which IDE product the host is (the host sets its prefix).
package com.intellij.util;

public final class PlatformUtils {
  private static volatile String platformPrefix = "Idea";

  private PlatformUtils() {
  }

  public static void setPlatformPrefix(String prefix) {
    platformPrefix = prefix;
  }

  public static boolean isCLion() {
    return "CLion".equals(platformPrefix);
  }

  public static boolean isAppCode() {
    return "AppCode".equals(platformPrefix);
  }
}
