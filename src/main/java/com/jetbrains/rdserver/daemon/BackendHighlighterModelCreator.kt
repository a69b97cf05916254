package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdDocumentVersion

/** Makes the protocol model of the range highlighters it accepts. */
interface BackendHighlighterModelCreator {
  fun accept(highlighter: RangeHighlighterEx): Boolean

  /** The model of an accepted highlighter at the document's version, or null when the client is not to see it. */
  fun createModel(highlighter: RangeHighlighterEx, documentVersion: RdDocumentVersion): HighlighterModel?
}
