// Stand-in for the IDE's rd integration: the project session of the current client.
package com.jetbrains.rd.platform.util

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager

/** The session of the current client in the open project that has one. */
val ClientSessionsManager.Companion.currentProjectSession: ClientProjectSession
  get() {
    val clientId = ClientId.current
    return ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { getProjectSession(it, clientId) }
           ?: error("No project session for $clientId")
  }
