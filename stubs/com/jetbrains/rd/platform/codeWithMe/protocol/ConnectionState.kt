// Stand-in for the IDE's rd integration: the state of a client's connection.
package com.jetbrains.rd.platform.codeWithMe.protocol

sealed class ConnectionState {
  object NOT_CONNECTED : ConnectionState()
  object CONNECTED : ConnectionState()
  object DECLINED : ConnectionState()
  object FAULTED : ConnectionState()
  object CLOSED : ConnectionState()
}
