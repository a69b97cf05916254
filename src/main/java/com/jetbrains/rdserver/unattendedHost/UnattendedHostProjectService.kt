package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.clientjoin.CertificateInfo
import com.jetbrains.rdserver.clientjoin.getClientKey
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** A project's single-use connection token and the clients that joined with a valid one. */
class UnattendedHostProjectService(private val project: Project) {
  private var singleUseToken: String? = null
  private var lastTokenClient: String? = null
  private val tokenClients = ConcurrentHashMap.newKeySet<String>()

  @Synchronized
  fun createOrGetSingleUseConnectionToken(): String = singleUseToken ?: UUID.randomUUID().toString().also { singleUseToken = it }

  /** Takes the token once: true when it is the current one, which then is used up, and the client is remembered. */
  @Synchronized
  fun useConnectionToken(token: String, certificate: CertificateInfo): Boolean {
    if (token != singleUseToken) return false
    singleUseToken = null
    lastTokenClient = certificate.getClientKey()
    tokenClients.add(certificate.getClientKey())
    return true
  }

  /** Whether the client is the one that used the last valid token. */
  @Synchronized
  fun wasClientJoinedViaToken(clientKey: String): Boolean = clientKey == lastTokenClient

  fun hasClientUsedValidTokenPreviously(certificate: CertificateInfo): Boolean = certificate.getClientKey() in tokenClients

  companion object {
    fun getInstance(project: Project): UnattendedHostProjectService = project.service()
  }
}
