package com.jetbrains.rdserver.clientjoin

import com.jetbrains.codeWithMe.model.ConnectionDescriptor
import java.net.URI

/**
 * Endpoint information for a server.
 *
 * @property primaryUri The primary server URI
 * @property descriptor The connection descriptor for this server
 * @property fallbackUri The fallback server URI
 */
data class ServerEndpoint(
    val primaryUri: URI?,
    val descriptor: ConnectionDescriptor,
    val fallbackUri: URI?
)
