// Stand-in for the IDE's rd integration: a wire's stream carried over a TCP socket.
package com.jetbrains.rd.platform.codeWithMe.protocol

import java.net.Socket

class SocketStreamTransport(val socket: Socket)
