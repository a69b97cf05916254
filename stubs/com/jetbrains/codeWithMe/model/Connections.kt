// Stand-in for the collaboration protocol's connection models: descriptors, relays, transports and forwarded connections.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

data class ConnectionDescriptor(val address: String)

data class RelayAddress(val address: String) {
  override fun toString() = address
}

enum class TransportType { TurnRelayQuic }

/** A forwarded connection: bytes read on the host go to the client through `sendToClient`. */
class RdConnection {
  val closed = Property(false)
  val hostSocketReadEOF = Property(false)
  val sendToClient = Signal<ByteArray>()
}
