package com.jetbrains.rdserver.clientjoin

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/** The guest connections of a project: their validation codes, the connected clients and how far each has joined. */
class ConnectionManager {
  private val validationCodes = ConcurrentHashMap<String, String>()

  /** The clients connected to the project, each while its connection lives. */
  val connections = ViewableMap<ClientId, ClientSession>()

  /** The solution each client opened. */
  val openSolutions = ViewableMap<ClientId, Solution>()

  /** The clients that finished joining, with whether they joined unattendedly. */
  val joinedClients = ViewableMap<ClientId, Boolean>()

  /** The code host and guest compare before the guest of the session with this title gets access; a title keeps its code. */
  fun getValidationCode(title: String): String =
    validationCodes.computeIfAbsent(title) { "%06d".format(random.nextInt(1_000_000)) }

  fun acceptConnection(project: Project, connection: Any, transportType: TransportType, hostCertificate: HostCertificate,
                       onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)?) {
    log.info("${project.name}: accepted a $transportType connection $connection")
  }

  companion object {
    val log: Logger = Logger.getInstance(ConnectionManager::class.java)
    private val random = SecureRandom()
    private val sessionsByOwner = ConcurrentHashMap<Project, MutableMap<ClientId, LifetimeHolder>>()

    fun getInstance(project: Project): ConnectionManager = project.service()

    /** The live sessions of the owner's clients. */
    fun sessions(owner: Project): MutableMap<ClientId, LifetimeHolder> =
      sessionsByOwner.computeIfAbsent(owner) { ConcurrentHashMap() }

    /** Forgets the owner's sessions whose lifetime has ended. */
    fun onClosed(owner: Project) {
      sessions(owner).values.removeIf { it.lifetime.isNotAlive }
    }

    /** Registers the client's connection with the owner's manager for as long as the lifetime lives. */
    fun connect(owner: Project, lifetime: LifetimeDefinition, transport: ClientSession.Transport, certificate: CertificateInfo,
                address: URI?, gateway: Boolean, frames: ISignal<ByteArray>, notifier: (ConnectionState) -> Unit) {
      val session = ClientSession(owner, lifetime, certificate, transport, gateway, frames, notifier)
      log.info(session.logPrefix + "connected" + (address?.let { " through $it" } ?: ""))
      getInstance(owner).connections.addUnique(lifetime, certificate.clientId, session)
    }
  }
}
