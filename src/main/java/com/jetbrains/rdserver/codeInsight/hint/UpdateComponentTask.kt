package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.openapi.application.ApplicationManager

/** Refreshes the parameter info hint of a controller: the refresh runs on the event thread. */
internal class UpdateComponentTask(val controller: ParameterInfoControllerBase) : Runnable {
  override fun run() {
    ApplicationManager.getApplication().invokeLater(UpdateComponentHintRunnable(this))
  }
}
