// Stand-in for the host IDE's logger: writes to stderr; debug and trace output only when the system property
// "rdserver.log.debug" is true.
package com.intellij.openapi.diagnostic;

public class Logger {
  /**
   * One flag, read once when the class loads, turns debug and trace on for every category
   * together; the real logger sets levels per category, and trace apart from debug.
   */
  private static final boolean DEBUG = Boolean.getBoolean("rdserver.log.debug");
  private final String category;

  private Logger(String category) {
    this.category = category;
  }

  public static Logger getInstance(Class<?> cls) {
    return new Logger(cls.getName());
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  private void log(String level, String message, Throwable t) {
    System.err.println(level + " [" + category + "] " + (message == null ? "" : message));
    if (t != null) t.printStackTrace();
  }

  public boolean isDebugEnabled() {
    return DEBUG;
  }

  public boolean isTraceEnabled() {
    return DEBUG;
  }

  public void trace(String message) {
    if (DEBUG) log("TRACE", message, null);
  }

  public void debug(String message) {
    debug(message, null);
  }

  public void debug(String message, Throwable t) {
    if (DEBUG) log("DEBUG", message, t);
  }

  public void info(String message) {
    log("INFO", message, null);
  }

  public void info(String message, Throwable t) {
    log("INFO", message, t);
  }

  public void warn(String message) {
    log("WARN", message, null);
  }

  public void warn(Throwable t) {
    log("WARN", t.getMessage(), t);
  }

  public void warn(String message, Throwable t) {
    log("WARN", message, t);
  }

  public void error(String message) {
    log("ERROR", message, null);
  }

  public void error(Throwable t) {
    log("ERROR", t.getMessage(), t);
  }

  public void error(java.util.function.Supplier<String> message) {
    log("ERROR", message.get(), null);
  }

  public void error(String message, Throwable t) {
    log("ERROR", message, t);
  }
}
