/*
 * Tests calculateDiff and toList over RangeHighlighterIterator, using highlighters from one markup
 * model on a fixed document. Each highlighter carries one TextAttributesKey, and results are
 * compared as strings like "0-5 KEYWORD", with the removed list first and the added list second.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.THighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.daemon.syntax.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffTest {
  private val keyword = TextAttributesKey.createTextAttributesKey("KEYWORD")
  private val string = TextAttributesKey.createTextAttributesKey("STRING")
  private val number = TextAttributesKey.createTextAttributesKey("NUMBER")
  private val document = DocumentImpl("fun main() { val s = 42; println(s) }")

  private fun highlighters(vararg ranges: Triple<Int, Int, TextAttributesKey>): List<RangeHighlighter> {
    val markup = MarkupModel(document)
    // Ranges are added last to first, yet the expected strings list them by start offset.
    for ((start, end, key) in ranges.reversed()) markup.addRangeHighlighter(key, start, end).textAttributesKeys = arrayOf(key)
    return markup.allHighlighters
  }

  /**
   * Wraps both lists in iterators, diffs them, and renders each side with toString.
   */
  private fun diff(old: List<RangeHighlighter>, new: List<RangeHighlighter>): Pair<List<String>, List<String>> =
    calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(new)).let { (removed, added) ->
      removed.map { it.toString() } to added.map { it.toString() }
    }

  @Test
  fun `kept highlighters stay, the others are removed or added`() {
    val old = highlighters(Triple(0, 5, keyword), Triple(6, 10, string), Triple(12, 14, number))
    val new = highlighters(Triple(0, 5, keyword), Triple(6, 10, number), Triple(20, 25, string))
    // 0-5 KEYWORD is in both and appears in neither list. 6-10 keeps its range but changes key, so
    // it shows as removed STRING and added NUMBER. 12-14 is only old and is removed, while 20-25
    // is only new and is added.
    assertEquals(listOf("6-10 STRING", "12-14 NUMBER") to listOf("6-10 NUMBER", "20-25 STRING"), diff(old, new))
  }

  @Test
  fun `against nothing every highlighter is removed`() {
    val some = highlighters(Triple(0, 5, keyword), Triple(6, 10, string))
    // With an empty new side, every old highlighter is removed and nothing is added.
    assertEquals(listOf("0-5 KEYWORD", "6-10 STRING") to emptyList<String>(), diff(some, emptyList()))
  }

  @Test
  fun `toList drains the iterator and disposes it`() {
    var disposed = false
    // Delegation keeps the real iteration and only overrides dispose, to record that it was
    // called.
    val iterator = object : THighlighterIterator<RangeHighlighter> by RangeHighlighterIterator(highlighters(Triple(6, 10, string), Triple(0, 5, keyword))) {
      override fun dispose() {
        disposed = true
      }
    }
    // toList is expected to return the highlighters by start offset and to dispose the iterator
    // when done.
    assertEquals(listOf("0-5 KEYWORD", "6-10 STRING"), iterator.toList().map { it.toString() })
    assertTrue(disposed)
  }
}
