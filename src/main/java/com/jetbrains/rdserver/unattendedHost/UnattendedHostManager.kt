package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rdserver.clientjoin.CertificateInfo
import com.jetbrains.rdserver.clientjoin.getClientKey
import com.jetbrains.rdserver.d.GuestAcceptResult
import java.net.InetAddress
import java.util.concurrent.CompletableFuture

/**
 * The host's unattended mode: a host started without a user in front of it, run by one controller client.
 */
class UnattendedHostManager {
  companion object {
    fun getInstance(): UnattendedHostManager = service()

    @get:JvmName("instance")
    val instance: UnattendedHostManager get() = getInstance()
  }

  /** Set by the host when it starts unattended. */
  var isUnattendedMode: Boolean = false

  /** Set by the host when clients may reach it only through its direct address. */
  var isConnectibleViaDirectOnly: Boolean = false

  /** The address and port the host takes direct connections on, once it listens. */
  @Volatile
  var remoteDevConnectionAddress: Pair<InetAddress, Int>? = null

  @Volatile
  private var controllerClientId: ClientId? = null
  private val passwordJoinedKeys = HashSet<String>()

  val isUnderControllerClientId: Boolean get() = isControllerClientId(ClientId.current)

  fun isControllerClientId(clientId: ClientId): Boolean = clientId == controllerClientId

  /** Makes the client of this key the controller for as long as the lifetime lives. */
  fun setControllerClientId(lifetime: Lifetime, clientKey: String) {
    val clientId = ClientId(clientKey)
    controllerClientId = clientId
    lifetime.onTermination { if (controllerClientId == clientId) controllerClientId = null }
  }

  fun clientJoinedViaPassword(clientKey: String) = synchronized(passwordJoinedKeys) { passwordJoinedKeys.add(clientKey) }

  fun wasClientJoinedViaPassword(clientKey: String): Boolean = synchronized(passwordJoinedKeys) { clientKey in passwordJoinedKeys }

  /** An unattended host lets in the guests that joined with a valid token or password, and no others. */
  fun shouldAutomaticallyAcceptGuest(project: Project, certificate: CertificateInfo): CompletableFuture<GuestAcceptResult> {
    val key = certificate.getClientKey()
    val known = UnattendedHostProjectService.getInstance(project).wasClientJoinedViaToken(key) || wasClientJoinedViaPassword(key)
    return CompletableFuture.completedFuture(if (known) GuestAcceptResult.ACCEPT else GuestAcceptResult.REJECT)
  }
}
