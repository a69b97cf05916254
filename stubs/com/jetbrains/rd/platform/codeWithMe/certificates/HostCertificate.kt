// Stand-in for the IDE's rd integration: the key pair a host presents to its guests.
package com.jetbrains.rd.platform.codeWithMe.certificates

import java.security.KeyPair
import java.security.KeyPairGenerator

class HostCertificate(val keyPair: KeyPair)

object HostCertificateProvider {
  private val certificate by lazy { HostCertificate(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()) }

  /** The host's own certificate, made on first request. */
  fun getDefault(): HostCertificate = certificate
}
