package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession

/** Hears of the documents bound to a guest's documents model (a project topic). */
interface BackendDocumentHostListener {
  companion object {
    @JvmField
    val TOPIC: Topic<BackendDocumentHostListener> = Topic.create("BackendDocumentHostListener", BackendDocumentHostListener::class.java)
  }

  /** The document is bound to the model under this id while the lifetime lives. */
  fun documentBound(lifetime: Lifetime, session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel, document: Document)
}
