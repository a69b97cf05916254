// Stand-in for the host IDE's registry of client sessions, one registry for the application and one per project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Maps each client id to its latest session under a lock; disposing any registration for an id
 * removes whatever session that id then holds.
 */
open class ClientSessionsManager<T : ClientSession> {
  private val sessions = LinkedHashMap<ClientId, T>()

  /** Registers the session until the disposable is disposed. */
  fun registerSession(disposable: Disposable, session: T) {
    synchronized(sessions) { sessions[session.clientId] = session }
    Disposer.register(disposable) { synchronized(sessions) { sessions.remove(session.clientId) } }
  }

  fun getSession(clientId: ClientId): T? = synchronized(sessions) { sessions[clientId] }

  companion object {
    fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
      getInstance(project).getSession(clientId)

    fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? = getInstance().getSession(clientId)

    fun getInstance(project: Project): ClientProjectSessionsManager = project.service()

    fun getInstance(): ClientAppSessionsManager = service()
  }
}

class ClientAppSessionsManager : ClientSessionsManager<ClientAppSession>()

class ClientProjectSessionsManager : ClientSessionsManager<ClientProjectSession>()
