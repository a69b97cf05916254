// Stand-in for the host IDE's stack trace analysis: the extension point of its console filters.
package com.intellij.unscramble;

import com.intellij.execution.filters.Filter;
import com.intellij.openapi.extensions.ExtensionPointName;

public final class AnalyzeStacktraceUtil {
  public static final ExtensionPointName<Filter> EP_NAME = ExtensionPointName.create("analyzeStacktraceFilter");

  private AnalyzeStacktraceUtil() {
  }
}
