// Stand-in for the IDE's rd integration: a wire's stream carried over a QUIC connection.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import java.net.InetSocketAddress

class QuicStreamTransport(val remoteAddress: InetSocketAddress)
