// Stand-in for the host IDE's client id: which client (the host itself or a guest) the current code works for.
package com.intellij.codeWithMe

import com.intellij.openapi.diagnostic.Logger

data class ClientId(val value: String) {
  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    val localId: ClientId = ClientId("Host")

    val current: ClientId get() = currentId.get() ?: localId

    val currentOrNull: ClientId? get() = currentId.get()

    internal fun setCurrent(clientId: ClientId?) = currentId.set(clientId)

    val clientIdLogger: Logger = Logger.getInstance(ClientId::class.java)

    val ClientId.isLocal: Boolean get() = this == localId

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(old)
      }
    }
  }
}
