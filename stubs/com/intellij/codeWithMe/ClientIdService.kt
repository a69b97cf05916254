// Stand-in for the host IDE's keeper of the current client id value (an application service).
package com.intellij.codeWithMe

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager

class ClientIdService {
  var clientIdValue: String?
    get() = ClientId.currentOrNull?.value
    set(value) = ClientId.setCurrent(value?.let { ClientId(it) })

  /** A client id is valid while its client has a session. */
  fun isValid(clientId: ClientId?): Boolean = clientId != null && ClientSessionsManager.getAppSession(clientId) != null

  companion object {
    fun tryGetInstance(): ClientIdService? = ApplicationManager.getApplication()?.getService(ClientIdService::class.java)
  }
}
