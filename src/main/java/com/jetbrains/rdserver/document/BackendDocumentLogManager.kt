/*
 * Logs each document a guest binds, at debug level. register writes a bound line with the starting
 * version and returns a DocumentChangeLog that writes one line per change. It writes an unbound
 * line when the binding's lifetime ends. Every line begins with the client id and the document's
 * debug string.
 */
package com.jetbrains.rdserver.document

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.document.DocumentChangeLog
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination

/** The change logs of the documents bound to a guest's model: each binding and change is logged at debug level. */
internal class BackendDocumentLogManager {
  fun register(lifetime: Lifetime, clientId: ClientId, documentId: RdDocumentId, initialVersion: RdDocumentVersion): DocumentChangeLog {
    val log = object : DocumentChangeLog {
      override fun logChange(change: RdDocumentChangeBase, fromClient: Boolean) {
        // fromClient picks the source word: true gives "client", false gives "host".
        LOG.debug("${clientId.value} ${documentId.toDebugString()} ${if (fromClient) "client" else "host"} change at ${change.version}")
      }
    }
    LOG.debug("${clientId.value} ${documentId.toDebugString()} bound at $initialVersion")
    lifetime.onTermination { LOG.debug("${clientId.value} ${documentId.toDebugString()} unbound") }
    return log
  }

  private companion object {
    val LOG = logger<BackendDocumentLogManager>()
  }
}
