package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rdserver.core.GuestProjectSession

/** Finds the host document of a document that a client put into its documents model. */
interface BackendDocumentProvider {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BackendDocumentProvider> = ExtensionPointName.create("com.jetbrains.rdserver.documentProvider")
  }

  fun accept(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Boolean

  fun document(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Document?
}
