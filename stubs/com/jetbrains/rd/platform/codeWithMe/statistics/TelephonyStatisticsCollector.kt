// Stand-in for the IDE's rd integration: usage statistics of calls, written to the log.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object TelephonyStatisticsCollector {
  private val LOG = Logger.getInstance(TelephonyStatisticsCollector::class.java)

  fun cwmSessionEnded(project: Project, telephonyEnabled: Boolean) =
    LOG.info("Session ended: ${project.name}, telephony=$telephonyEnabled")
}
