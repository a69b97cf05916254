package com.jetbrains.rdserver.clientjoin

import com.jetbrains.rd.util.reactive.Signal
import java.net.URI
import java.net.http.WebSocket
import java.util.concurrent.ConcurrentHashMap

/** A web-socket client of the host at [uri]: its open connections by id and the text messages they bring. */
class RdClient(val uri: URI) {
  val connections = ConcurrentHashMap<Int, WebSocket>()
  val messages = Signal<String>()
}
