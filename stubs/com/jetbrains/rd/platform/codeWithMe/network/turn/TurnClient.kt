// Stand-in for the IDE's rd integration: a TURN client. Nothing leaves the machine here, so no relay is ever allocated.
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

class TurnClient(val lifetime: Lifetime, val serverAddress: InetSocketAddress, val username: String, val password: String) {
  class AllocationInfo(val turnSocket: IDatagramSocketWrapper, val relayedAddress: InetSocketAddress)

  suspend fun allocate(): AllocationInfo =
    throw UnsupportedOperationException("No TURN server is reachable from this stand-in: $serverAddress")
}
