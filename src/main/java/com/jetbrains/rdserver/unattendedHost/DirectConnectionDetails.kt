/*
 * Groups an address and port, a join token and a project into one immutable record.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import java.net.InetAddress

/**
 * Generated equals and hashCode compare all three fields, including the Project reference.
 */
data class DirectConnectionDetails(val address: Pair<InetAddress, Int>,
                                   val joinToken: String,
                                   val project: Project)
