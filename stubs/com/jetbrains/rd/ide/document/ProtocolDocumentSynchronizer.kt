// Stand-in for the IDE's document synchronizer: keeps a host document and its protocol model in step. The model
// carries the document's text; host edits go to the client as changes, the client's changes are patched in.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ProtocolDocumentSynchronizer(
  val document: Document,
  private val documentModel: RdDocumentModel,
  val documentId: RdDocumentId,
  private val versionHolder: DocumentVersionHolder,
  private val log: DocumentChangeLog,
  private val patchEngine: PatchEngine,
  @Suppress("UNUSED_PARAMETER") distributedTestMode: Boolean,
  private val readOnly: Boolean,
) : Disposable {
  private val lifetime = LifetimeDefinition()
  private var applyingClientChange = false

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        documentModel.text.set(document.text)
        if (applyingClientChange) return
        val version = versionHolder.version.let { it.copy(hostVersion = it.hostVersion + 1) }
        versionHolder.version = version
        val change = RdDocumentChange(documentId, version, event.offset, event.oldFragment.toString(), event.newFragment.toString())
        log.logChange(change, false)
        documentModel.hostChanges.fire(change)
      }
    }, this)
    documentModel.clientChanges.advise(lifetime) { receiveDocumentChange(it) }
  }

  /** Gives the model the document's whole text. */
  fun sendInitialTextChange() {
    documentModel.text.set(document.text)
  }

  fun receiveDocumentChange(change: RdDocumentChangeBase) {
    check(!readOnly) { "${documentId.toDebugString()} takes no changes from the client" }
    log.logChange(change, true)
    applyingClientChange = true
    try {
      patchEngine.applyChange(document, change)
    }
    finally {
      applyingClientChange = false
    }
    versionHolder.version = versionHolder.version.copy(clientVersion = change.version.clientVersion)
  }

  override fun dispose() {
    lifetime.terminate()
  }
}
