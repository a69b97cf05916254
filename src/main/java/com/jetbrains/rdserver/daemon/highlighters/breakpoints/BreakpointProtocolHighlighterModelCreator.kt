/*
 * Decides whether an editor range highlighter belongs to a breakpoint, and for such highlighters
 * produces no protocol model. The breakpoint test compares the highlighter's attributes key, its
 * attributes, a user-data flag and the class name of its gutter renderer, and it stops at the
 * first match. The class-name substring comes from a companion string table. That table is
 * unmasked in chunks when the class initialises, and each entry is decoded further and cached on
 * first use. Companion fields initialise in declaration order, so the decode cache takes its size
 * from the already built table.
 */
package com.jetbrains.rdserver.daemon.highlighters.breakpoints

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.xdebugger.ui.DebuggerColors
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.daemon.BackendHighlighterModelCreator

public class BreakpointProtocolHighlighterModelCreator : BackendHighlighterModelCreator {
    /**
     * Because || short-circuits, the string-table lookup in the last check only runs when the
     * first three checks all fail.
     */
    override fun accept(highlighter: RangeHighlighterEx): Boolean {
        val breakpointAttributes = DebuggerColors.BREAKPOINT_ATTRIBUTES
        // The global scheme is read on every call, so the comparison follows any change to the
        // current colour scheme.
        val globalSchemeTextAttributes = EditorColorsManager.getInstance().globalScheme.getAttributes(breakpointAttributes)
        // A missing gutter renderer makes the chain yield null, and == true turns that null into
        // false.
        return highlighter.getTextAttributesKey() == breakpointAttributes ||
                highlighter.getTextAttributes() == globalSchemeTextAttributes ||
                highlighter.getUserData(DebuggerColors.BREAKPOINT_HIGHLIGHTER_KEY) == true ||
                highlighter.gutterIconRenderer?.javaClass?.name?.contains(
                    decodeString(-666420395, -666424726, 93517951487596L.toInt())
                ) == true
    }

    /**
     * Every highlighter gets null here, including those that accept matched.
     */
    override fun createModel(highlighter: RangeHighlighterEx, documentVersion: RdDocumentVersion): HighlighterModel? {
        return null
    }

    private companion object {
        // Encoded string table; the first source is unmasked with key 57, the second with key 110.
        private var encodedStrings: Array<String?> =
            preDecodeStrings(
                arrayOf(
                    "",
                    "",
                ),
                intArrayOf(57, 110),
                8,
            )

        /**
         * Holds one entry per encodedStrings entry; a null entry means that slot has not been
         * decoded yet.
         */
        private var decodedStrings: Array<String?> = arrayOfNulls(encodedStrings.size)

        /**
         * Maps the low byte of an entry's first character to a key offset; bytes outside the table
         * fall back to 62.
         */
        private var keyTable: IntArray =
            run {
                intArrayOf(
                    240, 57, 220, 190, 162, 163, 104, 195, 202,
                    21, 217, 169, 51, 186, 185, 144, 145, 84,
                    234, 172, 178, 31, 154, 105, 27, 231, 136,
                    175, 38, 120, 107, 67, 63, 16, 90, 15, 209,
                    93, 87, 97, 150, 242, 3, 100, 106, 2, 1,
                    128, 230, 47, 164, 207, 137, 55, 243, 24,
                    34, 17, 81, 91, 92, 226, 221, 76, 252,
                    77, 249, 134, 138, 110, 58, 211, 241, 200,
                    53, 224, 206, 192, 250, 236, 45, 168, 9,
                    44, 127, 61, 14, 19, 239, 122, 108, 20,
                    124, 227, 125, 238, 228, 123, 237, 232, 95,
                    149, 78, 147, 79, 173, 54, 197, 177, 94,
                    121, 43, 247, 18, 116, 176, 233, 151, 30,
                    96, 48, 119, 98, 245, 205, 199, 46, 64,
                    155, 167, 73, 5, 59, 189, 65, 218, 6,
                    174, 254, 216, 210, 68, 89, 222, 196, 201,
                    40, 142, 194, 157, 179, 170, 71, 171, 184,
                    143, 229, 66, 37, 22, 187, 7, 70, 114,
                    212, 148, 13, 36, 83, 117, 215, 159, 146,
                    28, 50, 166, 102, 41, 69, 248, 23, 29,
                    52, 101, 85, 180, 156, 39, 235, 11, 251,
                    80, 191, 109, 0, 140, 126, 4, 246, 219,
                    129, 72, 118, 113, 111, 153, 225, 75, 255,
                    193, 244, 33, 32, 183, 130, 214, 165, 161,
                    25, 223, 115, 139, 204, 135, 253, 56, 213,
                    82, 42, 181, 198, 141, 132, 86, 133, 131,
                    208, 10, 152, 74, 35, 203, 188, 103, 99,
                    158, 60, 49, 182, 12, 112, 8, 88, 160, 26,
                )
            }

        // Decodes a table entry lazily and caches the interned result.
        private fun decodeString(index: Int, key: Int, seed: Int): String {
            // The slot is masked to 16 bits but must still fall inside the table of 8 entries, or
            // the array access throws.
            val slot = (index xor seed xor 0x753B) and 0xFFFF
            if (decodedStrings[slot] == null) {
                // The !! requires preDecodeStrings to have filled this slot.
                var chars = encodedStrings[slot]!!.toCharArray()
                val tableIndex = (chars[0].code and 0xFF).let { keyTable.getOrElse(it) { 62 } }
                val mix = key xor seed
                // Wraps the difference into 0..255; for example, a low byte of 10 with offset 30
                // gives -20, which becomes 236.
                var keyLow = (mix and 0xFF) - tableIndex
                if (keyLow < 0) keyLow += 256
                var keyHigh = ((mix and 0xFFFF) ushr 8) - tableIndex
                if (keyHigh < 0) keyHigh += 256

                // Even positions use keyLow and odd positions use keyHigh. After each character,
                // its key is rotated right by 3 within 8 bits and XORed with the decoded
                // character, so each output depends on earlier outputs of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor keyLow).toChar()
                        keyLow = ((keyLow ushr 3) or (keyLow shl 5)) xor chars[i].code
                        keyLow = keyLow and 0xFF
                    } else {
                        chars[i] = (chars[i].code xor keyHigh).toChar()
                        keyHigh = ((keyHigh ushr 3) or (keyHigh shl 5)) xor chars[i].code
                        keyHigh = keyHigh and 0xFF
                    }
                }
                // Interning lets repeated lookups return one shared instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }

        // Splits each source into length-prefixed chunks (the first chunk is 11 chars long) and unmasks them.
        private fun preDecodeStrings(sources: Array<String>, keys: IntArray, size: Int): Array<String?> {
            // This local function shadows the companion's decodeString. Each character is XORed
            // with the source key combined with a mask that repeats every 7 positions; for key 57
            // at position 0, the XOR value is 57 xor 32 = 25.
            fun decodeString(string: String, key: Int): String {
                val chars = string.toCharArray()
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 32
                        1 -> 'E'.code
                        2 -> 45
                        3 -> 21
                        4 -> 52
                        5 -> 95
                        else -> 19
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }

            // More chunks than size would overflow this array and throw.
            val result = arrayOfNulls<String>(size)
            var outIndex = 0
            for (sourceIndex in sources.indices) {
                val source = sources[sourceIndex]
                var pos = 0
                // Only the first chunk has a fixed length. Each later chunk's length is the
                // character just before it, and pos skips that length character.
                var len = 11
                do {
                    val encoded = source.substring(pos, pos + len)
                    result[outIndex++] = decodeString(encoded, keys[sourceIndex])
                    pos += len
                    // A source ends once its chunks consume it exactly; a length running past the
                    // end makes substring throw.
                    if (pos >= source.length) break
                    len = source[pos].code
                    pos++
                } while (true)
            }

            return result
        }
    }
}
