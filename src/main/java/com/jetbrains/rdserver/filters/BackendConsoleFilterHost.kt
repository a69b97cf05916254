/*
 * Answers console-filter requests that reach the guest session through its filter provider model.
 * Both handlers run the same pipeline. The text is wrapped in a read-only document, and a
 * composite filter chosen by the filter kind runs line by line and then in its heavy pass. The
 * collected items are then used either to navigate or to build highlighter and hyperlink models.
 * The handlers are bound once on the UI thread, and every applyFilter request shares idCounter.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter.ResultItem
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost

class BackendConsoleFilterHost(
  private val session: GuestProjectSession,
) : LifetimedService() {
  // Source of ids for the highlighter models sent to the client.
  private var idCounter: Long = 0

  init {
    // Binding runs on the UI thread inside serviceLifetime, so both handlers are dropped when that
    // lifetime ends.
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    with(session) {
      val model = solution.filterProviderModel

      // Navigation recomputes the items from the request text instead of reusing an earlier
      // applyFilter result.
      model.navigate.advise(serviceLifetime) { request ->
        val item = calculateItems(request.text, request.filterKind)
          .firstOrNull { it.highlightStartOffset <= request.offset && request.offset < it.highlightEndOffset }
          ?: return@advise

        item.hyperlinkInfo?.navigate(project)
      }

      model.applyFilter.set { _, request ->
        RdTask.fromResult(calculateItems(request.text, request.filterKind).mapNotNull { it.createModel(idCounter++) })
      }
    }
  }

  private fun calculateItems(
    text: String,
    kind: FilterKind,
  ): List<ResultItem> {
    val document = DocumentImpl(text, true).also { it.setReadOnly(true) }

    val filter = createFilter(kind)

    val items = mutableListOf<ResultItem>()

    for (line in 0 until document.lineCount) {
      val offset = document.getLineStartOffset(line)
      // The line text includes its terminator, so a second line "xy\n" starting at offset 4 yields
      // entireLength 7. That value is the document offset just past the line, which lets filters
      // report document-wide offsets.
      val text = EditorHyperlinkSupport.getLineText(document, line, true)

      val result = filter.applyFilter(text, offset + text.length)

      if (result != null) items.addAll(result.resultItems)
    }

    if (filter.shouldRunHeavy()) {
      // Heavy results arrive through the callback and are appended after the per-line results.
      filter.applyHeavyFilter(document, 0, 0) { items.addAll(it.resultItems) }
    }

    return items
  }

  private fun createFilter(kind: FilterKind): CompositeFilter {
    val project = session.project

    // All enables both groups, while any other kind leaves both lists empty and gives a composite
    // with no filters.
    val stack = kind == FilterKind.StackTrace || kind == FilterKind.All
    val console = kind == FilterKind.Console || kind == FilterKind.All

    val factories = if (stack) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else listOf()
    val providers = if (console) ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.map { it.getDefaultFilters(project).toList() }.flatten() else listOf()

    // Stack-trace filters come before console provider filters.
    return CompositeFilter(project, factories + providers)
  }

  private fun ResultItem.createModel(id: Long): FilterHighlighterModelBase? {
    val scheme = EditorColorsManager.getInstance().globalScheme
    // A followed-hyperlink style takes precedence. Otherwise tryRecoverKey maps the highlight
    // attributes to a key, which may be null.
    val key = when (followedHyperlinkAttributes) {
      null -> tryRecoverKey(scheme, highlightAttributes)
      else -> CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
    }

    val info = hyperlinkInfo

    // Without hyperlink info the item becomes a plain highlighter, which needs a key. If no key
    // was found, the attributes are logged and the item is dropped.
    if (info === null) return when (key) {
      null -> {
        LOG.warn(decodeString(943441860 + 4961, 943441860 - 3551, 64949438902903L.toInt()) + highlightAttributes)
        null
      }

      else -> FilterHighlighterModel(
        BackendHighlighterRegistrationsHost.getTextAttributesKeyModel(key),
        id,
        BackendHighlighterRegistrationsHost.createDefaultProperties(key),
        highlightStartOffset,
        highlightEndOffset,
      )
    }

    val useOccurrences = info.includeInOccurenceNavigation()
    // A hyperlink with no recovered key falls back to the standard hyperlink style.
    val target = key ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
    val model = BackendHighlighterRegistrationsHost.getTextAttributesKeyModel(target)
    val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(target)

    return FilterHyperlinkModel(useOccurrences, model, id, properties, highlightStartOffset, highlightEndOffset)
  }

  companion object {
    // Per-position keys of the packed string segments.
    private val SEGMENT_KEYS = intArrayOf(15, 105, 38, 75, 108, 76, 64)

    // Start offsets of the string decoder, chosen by the first char of an encoded string.
    private val SHIFT_TABLE = intArrayOf(
      41, 163, 62, 180, 211, 236, 30, 65, 126, 216,
      77, 122, 4, 132, 39, 232, 79, 13, 107, 202,
      195, 32, 131, 100, 42, 147, 96, 138, 172, 219,
      208, 156, 145, 246, 179, 217, 5, 159, 252, 24,
      29, 97, 121, 206, 137, 8, 28, 118, 109, 153,
      99, 6, 18, 233, 12, 45, 155, 244, 144, 46,
      185, 190, 35, 205, 58, 224, 53, 110, 101, 115,
      44, 38, 240, 213, 251, 183, 2, 136, 245, 241,
      85, 59, 19, 142, 200, 3, 10, 193, 102, 78,
      194, 104, 160, 21, 133, 123, 146, 25, 31, 150,
      90, 237, 60, 250, 108, 198, 184, 199, 151, 186,
      51, 239, 221, 37, 188, 228, 47, 34, 215, 71,
      86, 127, 176, 72, 1, 22, 230, 210, 243, 92,
      82, 63, 125, 14, 76, 143, 189, 238, 7, 0,
      139, 68, 9, 43, 88, 124, 130, 201, 119, 113,
      164, 207, 253, 212, 55, 114, 52, 129, 128, 229,
      106, 117, 103, 178, 182, 54, 84, 17, 64, 23,
      70, 89, 20, 220, 94, 173, 181, 16, 48, 98,
      152, 154, 255, 87, 57, 223, 209, 49, 166, 227,
      134, 174, 249, 26, 225, 56, 187, 203, 66, 61,
      36, 204, 171, 105, 226, 69, 192, 135, 214, 141,
      149, 247, 27, 40, 157, 33, 95, 74, 197, 234,
      177, 191, 235, 93, 140, 242, 167, 80, 50, 158,
      15, 162, 116, 112, 169, 120, 175, 231, 218, 165,
      168, 196, 91, 73, 161, 248, 254, 148, 83, 75,
      111, 170, 81, 222, 11, 67,
    )

    /**
     * This must stay below SEGMENT_KEYS, because companion initializers run in declaration order
     * and unpackStrings reads that array.
     */
    private val ENCODED_STRINGS: Array<String?> = unpackStrings()

    /**
     * Holds the decoded strings, indexed like ENCODED_STRINGS, and is filled lazily by
     * decodeString.
     */
    private val DECODED_STRINGS = arrayOfNulls<String>(13)

    private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)

    // Splits the packed segments into length-prefixed chunks and unmasks each chunk.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      for ((packed, segmentKey, firstLength) in listOf(Triple("", 125, 50), Triple("", 6, 7))) {
        var start = 0
        var length = firstLength
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          for (index in chars.indices) {
            // The mask cycles through SEGMENT_KEYS by position within the chunk, so positions 0
            // and 7 share a mask.
            chars[index] = (chars[index].code xor (segmentKey xor SEGMENT_KEYS[index % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          start += length
          if (start >= packed.length) break
          // After each chunk, the next char holds the following chunk's length. With a first
          // length of 50, chunk one spans 0 until 50, packed[50] gives the length L, and the next
          // chunk spans 51 until 51 + L.
          length = packed[start].code
          start++
        }
      }
      return strings
    }

    // Decodes an entry of the string table once and caches the result.
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Selector and key are mixed with a constant and cut to 16 bits to form the table index.
      val index = (selector xor key xor 0x2958) and 0xffff
      DECODED_STRINGS[index]?.let { return it }

      val chars = ENCODED_STRINGS[index]!!.toCharArray()
      // The low byte of the first encoded char selects an offset that is subtracted from both
      // rolling keys.
      val offset = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even positions start from the low byte of seed xor key and odd positions from the next
      // byte, each wrapped into 0..255. For example, a low byte of 10 with an offset of 30 gives
      // 236.
      var even = (mixed and 0xff) - offset
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - offset
      if (odd < 0) odd += 256

      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor even).toChar()
          // The key rotates right by 3 within 8 bits and then absorbs the char just decoded, so
          // 0x01 becomes 0x20 before the xor. Each char therefore depends on every earlier char of
          // the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
        }
      }

      val decoded = String(chars).intern()
      DECODED_STRINGS[index] = decoded
      return decoded
    }
  }
}
