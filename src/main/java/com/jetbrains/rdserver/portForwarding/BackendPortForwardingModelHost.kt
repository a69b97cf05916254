package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.RdConnection
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/** The host side of port forwarding: its log and the host socket of each open forwarded connection. */
class BackendPortForwardingModelHost {
  companion object {
    val LOG: Logger = Logger.getInstance(BackendPortForwardingModelHost::class.java)

    internal val sockets = ConcurrentHashMap<RdConnection, Socket>()
  }
}

/** Closes the host socket of the connection and marks the connection closed. */
internal fun closeSocket(connection: RdConnection) {
  try {
    BackendPortForwardingModelHost.sockets.remove(connection)?.close()
  }
  catch (e: java.io.IOException) {
    BackendPortForwardingModelHost.LOG.warn("could not close the socket of $connection", e)
  }
  connection.closed.set(true)
}
