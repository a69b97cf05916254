/*
 * Walks highlighters in ascending start offset: RangeHighlighterIterator sorts the given
 * highlighters once and steps an index through that list, reading start, end and keys from the
 * item under the index. Callers must check atEnd before reading any property, because current
 * indexes the list directly.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter

/** Walks highlighters in start order; must be disposed when done. */
internal interface THighlighterIterator<T> {
  fun atEnd(): Boolean
  val start: Int
  val end: Int
  val current: T
  val textAttributesKeys: Array<TextAttributesKey>?
  fun advance()
  fun dispose()
}

/** Walks range highlighters in start order, with the keys stored on each. */
internal class RangeHighlighterIterator(highlighters: Collection<RangeHighlighter>) : THighlighterIterator<RangeHighlighter> {
  /**
   * sortedBy is stable, so highlighters with equal start offsets keep their input order.
   */
  private var sortedHighlighters: List<RangeHighlighter> = highlighters.sortedBy { it.startOffset }
  private var index = 0

  override fun atEnd(): Boolean = index >= sortedHighlighters.size
  override val start: Int get() = current.startOffset
  override val end: Int get() = current.endOffset
  override val current: RangeHighlighter get() = sortedHighlighters[index]
  override val textAttributesKeys: Array<TextAttributesKey>? get() = current.textAttributesKeys

  override fun advance() {
    index++
  }

  override fun dispose() {
    // After this the list is empty, so atEnd returns true.
    sortedHighlighters = emptyList()
  }
}
