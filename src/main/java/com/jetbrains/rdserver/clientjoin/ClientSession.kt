package com.jetbrains.rdserver.clientjoin

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISignal

/** One guest's connection to a project: its certificate, its transport and the lifetime it lives for. */
class ClientSession(
  val owner: Project,
  val lifetimeDefinition: LifetimeDefinition,
  val certificate: CertificateInfo,
  val transport: Transport,
  /** Whether the guest connects through a gateway client. */
  val gateway: Boolean,
  /** The frames the transport receives. */
  val frames: ISignal<ByteArray>,
  /** Told of each change of the connection's state. */
  val notifier: (ConnectionState) -> Unit,
) {
  val logPrefix: String get() = "[${owner.name}/${certificate.clientId.value}] "

  /** The transport of a connection; it learns the client's id once the connection is up. */
  interface Transport {
    var clientId: ClientId?
  }
}

/** Keeps a client session's lifetime definition so that the session can be ended from outside. */
class LifetimeHolder(val definition: LifetimeDefinition) {
  val lifetime: Lifetime get() = definition.lifetime
}
