package com.jetbrains.rdserver.clientjoin

import com.intellij.openapi.diagnostic.Logger
import java.net.http.WebSocket

/** The log of the web-socket clients. */
object Logs {
  val logger: Logger = Logger.getInstance(RdClient::class.java)
}

// Events of an RdWebSocketListener, handled on the application thread.

/** Adds the opened web socket to the client's connections. */
class OpenTask(private val listener: RdWebSocketListener, private val webSocket: WebSocket) : Runnable {
  override fun run() {
    listener.client.connections[listener.connectionId] = webSocket
  }
}

/** Hands a received text message to the client. */
class TextTask(private val listener: RdWebSocketListener, private val text: String) : Runnable {
  override fun run() {
    listener.client.messages.fire(text)
  }
}

/** Drops the closed web socket from the client's connections. */
class CloseTask(private val listener: RdWebSocketListener, private val statusCode: Int, private val reason: String) : Runnable {
  override fun run() {
    Logs.logger.info("${listener.client.uri}: connection ${listener.connectionId} closed ($statusCode $reason)")
    listener.client.connections.remove(listener.connectionId)
  }
}
