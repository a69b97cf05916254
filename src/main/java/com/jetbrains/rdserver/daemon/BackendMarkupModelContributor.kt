package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Document

/** Sends a document's markup to one client; its [suppressor] holds the sending back. */
class BackendMarkupModelContributor(val document: Document) {
  val suppressor = BackendMarkupSuppressors.Suppressor()
}
