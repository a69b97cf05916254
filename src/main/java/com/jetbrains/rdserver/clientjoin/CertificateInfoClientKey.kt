package com.jetbrains.rdserver.clientjoin

/** The key under which the host remembers the certificate's client (tokens, passwords, the controlling client). */
fun CertificateInfo.getClientKey(): String = clientId.value
