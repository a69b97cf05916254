package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdDocumentExtension
import com.jetbrains.rdserver.core.GuestProjectSession

/** Adds extensions to the model of a document that is bound for a guest. */
interface BackendDocumentExtensionsProvider {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BackendDocumentExtensionsProvider> = ExtensionPointName.create("com.jetbrains.rdserver.documentExtensionsProvider")
  }

  fun getExtensions(session: GuestProjectSession, document: Document): List<RdDocumentExtension>
}
