package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic

/** Hears of each operation a guest runs on the host, before and after it runs. */
interface BackendClientOperationListener {
  fun beforeGuestOperation(session: ClientAppSession, operationName: String)

  fun afterGuestOperation(session: ClientAppSession, operationName: String)

  companion object {
    val TOPIC: Topic<BackendClientOperationListener> = Topic(BackendClientOperationListener::class.java)
  }
}
