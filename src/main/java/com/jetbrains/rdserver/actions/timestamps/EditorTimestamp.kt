/*
 * Checks that an editor's caret state still matches a snapshot taken earlier, so a timestamped
 * action can proceed. The timestamp keeps an editor id and one caret timestamp per caret. getData
 * finds the live editor through BackendEditorHost. upgrade fails if that editor is gone or its
 * caret count has changed, then upgrades each caret timestamp in order and asks for a retry when a
 * caret's offset or selection bounds differ from the upgraded snapshot. Result messages come from
 * a string table in the companion that is decoded once per entry and cached.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.editors.BackendEditorHost

/**
 * The caret timestamps are positional: entry i is compared against the editor's i-th caret, and
 * the model stores their models in the same order.
 */
class EditorTimestamp(
  editorId: TextControlId,
  private val project: Project,
  private val caretTimestamps: List<CaretTimestamp>
) : UpgradableTimestamp<EditorTimestampModel>(NAME, EditorTimestampModel(editorId, caretTimestamps.map { it.model })) {
  companion object {
    // Per-position keys of the first decoding stage of the string table
    private val SEGMENT_KEYS = intArrayOf(88, 55, 53, 115, 69, 76, 96)

    // Second-stage decoding shift, selected by the low byte of an entry's first char
    private val SHIFT_TABLE = intArrayOf(
      98, 181, 186, 177, 180, 141, 118, 184, 109, 255, 204, 195, 123, 160, 37, 245,
      217, 198, 197, 70, 31, 19, 75, 48, 188, 233, 91, 229, 117, 17, 89, 81,
      170, 16, 124, 153, 152, 22, 143, 200, 114, 220, 101, 194, 163, 168, 129, 8,
      133, 97, 149, 254, 24, 56, 13, 146, 144, 193, 249, 95, 32, 140, 66, 208,
      167, 131, 39, 67, 92, 14, 226, 40, 165, 156, 27, 36, 46, 88, 107, 9,
      25, 240, 216, 84, 130, 29, 108, 68, 161, 213, 252, 76, 58, 175, 234, 151,
      225, 191, 30, 136, 201, 134, 122, 64, 241, 87, 93, 212, 219, 135, 106, 178,
      72, 1, 169, 209, 244, 224, 80, 115, 103, 203, 61, 247, 104, 192, 0, 157,
      150, 185, 127, 164, 34, 113, 74, 10, 65, 242, 187, 218, 236, 211, 2, 253,
      148, 57, 47, 132, 35, 79, 5, 138, 51, 174, 176, 82, 28, 63, 154, 246,
      69, 11, 232, 42, 147, 251, 110, 223, 105, 6, 7, 248, 210, 125, 227, 59,
      239, 215, 155, 162, 121, 41, 62, 171, 221, 20, 90, 120, 214, 26, 44, 145,
      86, 137, 50, 94, 173, 166, 71, 112, 243, 3, 235, 111, 250, 38, 126, 179,
      83, 237, 172, 182, 49, 205, 18, 43, 21, 119, 45, 102, 158, 33, 142, 96,
      99, 55, 73, 85, 230, 139, 15, 228, 53, 100, 199, 190, 207, 54, 77, 196,
      206, 202, 159, 4, 128, 12, 116, 238, 23, 231, 60, 189, 78, 222, 52, 183
    )

    private const val UPGRADE_SEED = 26469853054826L

    // Each data string holds length-prefixed segments; the first segment's length is given separately
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(15).also { table ->
      var count = 0
      // Each triple is the encoded data, the length of its first segment, and a mask applied to
      // every char of that data.
      for ((data, firstLength, mask) in listOf(Triple("", 9, 15), Triple("", 21, 86))) {
        var length = firstLength
        // Starting at -1 makes the increment below land on 0 for the first segment and skip the
        // length char before each later one.
        var position = -1
        while (true) {
          position++
          val chars = data.substring(position, position + length).toCharArray()
          var index = 0
          do {
            // Each char is XORed with the string's mask combined with a key that cycles through
            // SEGMENT_KEYS every 7 positions.
            chars[index] = (chars[index].code xor (mask xor SEGMENT_KEYS[index % 7])).toChar()
            index++
          } while (index < chars.size)
          // count carries over from the first data string to the second, so both fill the one
          // shared table in sequence.
          table[count++] = String(chars).intern()
          position += length
          if (position >= data.length) break
          // The char right after a segment holds the next segment's length as its code.
          length = data[position].code
        }
      }
    }

    /**
     * Holds decoded entries by index and is filled the first time decodeString asks for each one.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    val NAME: ActionTimestampKey<EditorTimestamp, EditorTimestampModel> =
      ActionTimestampKey(CommonDataKeys.EDITOR.name)

    // Decodes and caches the string table entry selected by id and seed
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id XOR seed XOR the constant are kept as the table index.
      val index = (id xor seed xor 0xffffae93.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // Both starting keys are shifted down and wrapped back into 0..255 when they go negative.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and then mixes in the char just decoded, so
            // every later char depends on all earlier ones.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The cache is indexed only by position, so key affects only the first decode of each
        // entry.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  // Returns null when the host has no editor of its own for this id.
  override fun getData(): Editor? {
    return BackendEditorHost.getInstance(project)
      .tryGetOwnRemoteEditor(model.editorId)
  }

  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult<ActionTimestamp> =
    when (val editor = data) {
      null -> TimestampUpgradeResult.Failure(decodeString(30408240 - 5176, 30408240 - 29806, UPGRADE_SEED.toInt()))
      else -> when {
        // A changed caret count fails at once, because carets could no longer be paired by index.
        caretTimestamps.size != editor.caretModel.caretCount -> {
          TimestampUpgradeResult.Failure(decodeString(30408240 - 5174, -30408240 - -26775, UPGRADE_SEED.toInt()))
        }
        else -> {
          val newCaretTimestamps = arrayListOf<CaretTimestamp>()
          editor.caretModel.allCarets.forEachIndexed { index, caret ->
            when (val upgradeResult = caretTimestamps[index].upgrade(actualSet)) {
              // This return leaves upgrade itself, passing the caret's own Failure or RetryRequest
              // on unchanged.
              !is TimestampUpgradeResult.Success -> return upgradeResult
              else -> {
                val caretTimestamp = upgradeResult.timestamp as CaretTimestamp
                val offset = caretTimestamp.model.offset.offset
                // A moved caret asks for a retry rather than failing, since the state may settle.
                if (caret.offset != offset) {
                  return TimestampUpgradeResult.RetryRequest(decodeString(30408240 - 5183, 30408240 - 22298, UPGRADE_SEED.toInt()))
                }

                val (selectionStart, selectionEnd) = caretTimestamp.model.selection.range
                if (caret.selectionStart != selectionStart) {
                  return TimestampUpgradeResult.RetryRequest(decodeString(30408240 - 5184, -30408240 - -15171, UPGRADE_SEED.toInt()))
                }

                if (caret.selectionEnd != selectionEnd) {
                  return TimestampUpgradeResult.RetryRequest(decodeString(30408240 - 5184, -30408240 - -15171, UPGRADE_SEED.toInt()))
                }

                newCaretTimestamps.add(caretTimestamp)
              }
            }
          }
          // The upgraded timestamp keeps the same editor id and project and uses the upgraded
          // caret timestamps.
          TimestampUpgradeResult.Success(EditorTimestamp(model.editorId, project, newCaretTimestamps))
        }
      }
    }
}
