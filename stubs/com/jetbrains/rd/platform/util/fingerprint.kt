// Stand-in for the IDE's rd integration: certificate fingerprints.
package com.jetbrains.rd.platform.util

import java.security.MessageDigest
import java.security.cert.X509Certificate

/** The SHA3-256 digest of the certificate's encoding, in hex. */
fun getSha3Fingerprint(certificate: X509Certificate): String =
  MessageDigest.getInstance("SHA3-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }
