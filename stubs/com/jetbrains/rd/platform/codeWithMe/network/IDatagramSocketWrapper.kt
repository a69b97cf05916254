// Stand-in for the IDE's rd integration: a datagram socket as the QUIC and TURN stand-ins see it.
package com.jetbrains.rd.platform.codeWithMe.network

interface IDatagramSocketWrapper
