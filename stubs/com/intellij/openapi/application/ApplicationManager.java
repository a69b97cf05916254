// Stand-in for the host IDE's access point to the running application, which the host sets at start.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static volatile Application application;

  private ApplicationManager() {
  }

  public static Application getApplication() {
    return application;
  }

  public static void setApplication(Application value) {
    application = value;
  }
}
