// Stand-in for the IDE's document protocol: ids of documents, their versions, change logs and patching.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdHostDocumentId
import java.util.concurrent.atomic.AtomicInteger

val initialDocVersion: RdDocumentVersion = RdDocumentVersion(0, 0)

fun RdDocumentId.toDebugString(): String = toString()

/** Gives host documents their protocol ids; a document without a file gets one of the host's own. */
interface ProtocolDocumentHost {
  companion object {
    private val lastHostId = AtomicInteger()
  }

  fun createId(document: Document): RdDocumentId = RdHostDocumentId(lastHostId.incrementAndGet())
}

/** The current version of a document on the host and on the client. */
interface DocumentVersionHolder {
  var version: RdDocumentVersion
}

/** The record of the changes made to a document. */
interface DocumentChangeLog {
  fun logChange(change: RdDocumentChangeBase, fromClient: Boolean)
}

/** Applies a client's change to a host document. */
interface PatchEngine {
  fun applyChange(document: Document, change: RdDocumentChangeBase)
}
