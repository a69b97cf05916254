// Stand-in for the host IDE's listener of parameter info hint updates (an extension point).
package com.intellij.codeInsight.hint;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface ParameterInfoListener {
  ExtensionPointName<ParameterInfoListener> EP_NAME = ExtensionPointName.create("com.intellij.codeInsight.parameterInfo.listener");

  void hintUpdated(ParameterInfoControllerBase.Model result);
}
