// Stand-in for the IDE's rd integration: usage statistics of session lifecycles, written to the log.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object CodeWithMeLifecycleLogger {
  private val LOG = Logger.getInstance(CodeWithMeLifecycleLogger::class.java)

  fun onSessionTerminated(project: Project, sessionKey: String, telephonyEnabled: Boolean) =
    LOG.info("Session terminated: ${project.name}, $sessionKey, telephony=$telephonyEnabled")
}
