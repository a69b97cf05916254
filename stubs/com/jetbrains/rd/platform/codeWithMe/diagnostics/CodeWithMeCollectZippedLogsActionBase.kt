// Stand-in for the IDE's rd integration: the action that packs the logs of the host (and its clients) into a zip.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.io.File
import kotlin.concurrent.thread

abstract class CodeWithMeCollectZippedLogsActionBase : AnAction() {
  abstract fun getProductName(project: Project?): String

  abstract fun collectLogs(project: Project?, indicator: ProgressIndicator, collectClientLogs: Boolean): File

  /** Packs the logs in the background and tells where the zip is. */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    thread(name = "Collect logs") {
      val zip = collectLogs(project, EmptyProgressIndicator(), true)
      Logger.getInstance(CodeWithMeCollectZippedLogsActionBase::class.java).info("${getProductName(project)} logs: $zip")
    }
  }
}
