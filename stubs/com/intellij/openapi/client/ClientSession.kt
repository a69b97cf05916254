// Stand-in for the host IDE's client sessions: the services of one client (the host or a guest) for the
// application and for each project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.serviceContainer.ComponentManagerImpl

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val isLocal: Boolean get() = clientId == ClientId.localId
}

interface ClientAppSession : ClientSession

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

open class ClientAppSessionImpl(override val clientId: ClientId, application: ApplicationImpl)
  : ComponentManagerImpl(application), ClientAppSession {
  override fun toString(): String = "ClientAppSession(${clientId.value})"
}

open class ClientProjectSessionImpl(override val clientId: ClientId, final override val project: ProjectImpl, override val appSession: ClientAppSession)
  : ComponentManagerImpl(project), ClientProjectSession {
  override fun toString(): String = "ClientProjectSession(${clientId.value}, ${project.name})"
}
