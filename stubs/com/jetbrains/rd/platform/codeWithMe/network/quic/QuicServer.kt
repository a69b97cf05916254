// Stand-in for the IDE's rd integration: a QUIC server over a datagram socket. Nothing leaves the machine here:
// it speaks no QUIC, so it accepts no connection and only tells of those handed to it.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal

class QuicServer(val lifetime: Lifetime, val socket: IDatagramSocketWrapper) {
  val acceptSignal: ISignal<QuicStreamTransport> = Signal()
}
