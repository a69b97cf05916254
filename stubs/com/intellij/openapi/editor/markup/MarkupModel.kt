// Stand-in for the host IDE's markup model of a document: the range highlighters put on it.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.UserDataHolderBase

class MarkupModel(val document: Document) {
  private val highlighters = ArrayList<RangeHighlighterEx>()

  val allHighlighters: List<RangeHighlighter> get() = synchronized(highlighters) { highlighters.toList() }

  fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int): RangeHighlighter {
    val highlighter = object : UserDataHolderBase(), RangeHighlighterEx {
      // Offsets stay as given even after the document is edited; real highlighters are range
      // markers that shift with edits.
      override fun getStartOffset(): Int = startOffset
      override fun getEndOffset(): Int = endOffset
      override fun getTextAttributesKey(): TextAttributesKey? = key
      override fun getTextAttributes(): TextAttributes? = key?.let { EditorColorsManager.getInstance().globalScheme.getAttributes(it) }
      override fun getGutterIconRenderer(): GutterIconRenderer? = null
      override fun toString(): String = "$startOffset-$endOffset ${key ?: ""}"
    }
    synchronized(highlighters) { highlighters.add(highlighter) }
    return highlighter
  }
}
