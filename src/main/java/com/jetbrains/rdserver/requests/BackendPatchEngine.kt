package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.PatchEngine
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase

/** Patches a client's changes into host documents (a service of the client's app session). */
class BackendPatchEngine : PatchEngine {
  companion object {
    fun getInstance(appSession: ClientAppSession): BackendPatchEngine = appSession.service()
  }

  /** Replaces the change's old text by its new text; a change whose old text is not in the document is out of sync. */
  override fun applyChange(document: Document, change: RdDocumentChangeBase) {
    require(change is RdDocumentChange) { "Unknown change of ${change.documentId.toDebugString()}: $change" }
    val end = change.offset + change.oldText.length
    check(end <= document.textLength && document.text.substring(change.offset, end) == change.oldText) {
      "${change.documentId.toDebugString()} is out of sync at ${change.offset}"
    }
    document.replaceString(change.offset, end, change.newText)
  }
}
