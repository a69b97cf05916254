package com.jetbrains.rdserver.telephony

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

/** Whether voice and video calls are on in a project's sessions. */
class BackendTelephonyManager {
  val isTelephonyEnabled = Property(false)

  companion object {
    fun getInstance(project: Project): BackendTelephonyManager = project.service()
  }
}
