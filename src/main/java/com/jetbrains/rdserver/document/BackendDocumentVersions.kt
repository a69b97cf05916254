package com.jetbrains.rdserver.document

import com.jetbrains.rd.ide.document.DocumentVersionHolder
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime

/** The versions of the documents bound to a guest's model: one holder a document while it is bound. */
internal class BackendDocumentVersions {
  private val holders = HashMap<RdDocumentId, DocumentVersionHolder>()

  fun createDocumentVersionHolder(lifetime: Lifetime, documentId: RdDocumentId): DocumentVersionHolder {
    val holder = object : DocumentVersionHolder {
      override var version: RdDocumentVersion = initialDocVersion
    }
    holders.addUnique(lifetime, documentId, holder)
    return holder
  }
}
