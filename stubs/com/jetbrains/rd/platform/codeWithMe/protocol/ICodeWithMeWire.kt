// Stand-in for the IDE's rd integration: one wire of a client's connection and the transport that carries it.
package com.jetbrains.rd.platform.codeWithMe.protocol

interface ICodeWithMeWire {
  val id: String
  val streamTransport: Any
}
