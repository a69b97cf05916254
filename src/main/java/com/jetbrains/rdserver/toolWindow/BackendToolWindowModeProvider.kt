/*
 * Picks how a backend tool window is extracted for a client, trying each source in a fixed order
 * of precedence. getBackendToolWindowMode checks a registry override first, then a per-client
 * view-model extractor, then the extension point list, then the factory type, and only then
 * getDefaultMode. Every string constant is produced by decryptString, which decodes entries of the
 * table built by decodeStringTable on first use and caches them in decodedStrings.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

object BackendToolWindowModeProvider {
  fun getBackendToolWindowMode(id: String?, clientId: ClientId): ToolWindowExtractorMode {
    // A null id never reaches the lookups below and always yields DISABLE.
    if (id == null) return ToolWindowExtractorMode.DISABLE
    // A registry override wins over every other source, so it can replace even an extractor
    // registered for this client.
    getForcedMode(id)?.let { return it }
    findViewModelExtractor(id, clientId)?.let { return it.mode }
    ToolWindowExtractorEP.EP_NAME.findFirstSafe { ep -> ep.id == id }?.let { return it.mode }
    val factory = findToolWindowFactory(id)
    // Factories that build view models get PER_CLIENT even when no extractor or extension point
    // names their id.
    if (factory is ViewModelToolWindowFactory) return ToolWindowExtractorMode.PER_CLIENT
    return getDefaultMode(id, clientId)
  }
  private fun getDefaultMode(id: String, clientId: ClientId): ToolWindowExtractorMode {
    // The ids matched here are always mirrored, whatever client asks.
    if (id == decryptString(-226809771, 226791621, -226806647)) return ToolWindowExtractorMode.MIRROR
    if (id == decryptString(-226809774, -226802063, -226806647)) return ToolWindowExtractorMode.MIRROR
    if (id == decryptString(-226809773, -226810245, -226806647)) return ToolWindowExtractorMode.MIRROR
    if (id == decryptString(-226809776, 226815490, -226806647)) return ToolWindowExtractorMode.MIRROR
    if (id == decryptString(-226809775, 226818555, -226806647)) return ToolWindowExtractorMode.MIRROR
    // This id is mirrored only while the registry flag is also on; otherwise it falls through to
    // the client check.
    if (id == decryptString(-226809762, -226804294, -226806647) &&
        Registry.`is`(decryptString(-226809761, 226806236, -226806647))) return ToolWindowExtractorMode.MIRROR
    // PROJECTOR_STEALING needs both unattended mode and a controller client; any other client gets
    // FALLBACK.
    val unattended = UnattendedHostManager.getInstance().let { it.isUnattendedMode && it.isControllerClientId(clientId) }
    if (unattended) return ToolWindowExtractorMode.PROJECTOR_STEALING else return ToolWindowExtractorMode.FALLBACK
  }
  fun isSafeToolWindow(id: String): Boolean = decryptString(-1699290426, 1699306878, -1699283438) == id
  /**
   * Reads a registry string and keeps only pieces that split into exactly two parts, trimmed into
   * an id and a mode name. Only pieces whose id matches are used, and the first one whose mode
   * name parses wins.
   */
  private fun getForcedMode(id: String): ToolWindowExtractorMode? =
    Registry.stringValue(decryptString(-879971355, -879952803, -879972554)).split(*charArrayOf()).asSequence()
      .map { it.split(*charArrayOf(), limit = 2) }
      .filter { it.size == 2 }.map { it[0].trim() to it[1].trim() }.filter { id == it.first }.mapNotNull {
        try {
          ToolWindowExtractorMode.valueOf(it.second)
        } catch (e: IllegalArgumentException) {
          // An unknown mode name is logged and skipped rather than thrown, so a bad entry cannot
          // break the lookup.
          logger<BackendToolWindowModeProvider>().warn(e)
          null
        }
      }.firstOrNull()
  /**
   * CLion and AppCode get a different bundle message than all other IDEs.
   */
  fun getSupportedToolWindowsList(): String = (if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
    CodeWithMePluginBundle.message(decryptString(-951493253, 951489564, -951500373))
  } else {
    CodeWithMePluginBundle.message(decryptString(-951493276, 951515562, -951500373))
  })

  private val encodedStrings: Array<String?> = decodeStringTable()
  private val decodedStrings: Array<String?> = arrayOfNulls(17)

  // Unpacks the masked string table; each blob holds length-prefixed entries, the first entry's length is fixed
  private fun decodeStringTable(): Array<String?> {
    val table = arrayOfNulls<String>(17)
    val positionMasks = intArrayOf(8, 108, 94, 79, 37, 52, 83)
    var count = 0
    // Each triple gives a blob, the length of its first entry and a mask for the whole blob.
    for ((blob, firstLength, blobMask) in listOf(Triple("", 8, 126), Triple("", 49, 52))) {
      var pos = -1
      var length = firstLength
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
          // Each character is XORed with the blob mask combined with a mask that cycles every
          // seven characters; for j = 8 the cycle index is 1, so 108 is used.
          chars[j] = (chars[j].code xor (blobMask xor positionMasks[j % 7])).toChar()
          j++
        } while (j < chars.size)
        table[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) break
        // After an entry, the character at pos holds the length of the next entry, and the loop
        // increments pos past it.
        length = blob[pos].code
      }
    }
    return table
  }

  // Lazily decodes a table entry; the rolling keys are fed with the already decoded characters
  private fun decryptString(slot: Int, seed: Int, key: Int): String {
    // The slot and key pick the cache index, so repeated calls with the same pair decode only
    // once.
    val n: Int = (slot xor key xor 0x1cdf) and 0xFFFF
    if (decodedStrings[n] == null) {
      val chars: CharArray = encodedStrings[n]!!.toCharArray()
      // The first character's low byte selects a starting offset from SBOX, with 51 used when it
      // falls outside the table.
      val keyCounter: Int = if ((chars[0].code and 0xFF) < SBOX.size) SBOX[(chars[0].code and 0xFF)] else 51
      var p: Int = keyCounter
      val mixed: Int = seed xor key
      // Both keys subtract the offset modulo 256; a low byte of 10 and an offset of 30 give -20,
      // wrapped to 236.
      var xorKey: Int = ((mixed and 0xFF) - p)
      if (xorKey < 0) {
        xorKey += 256
      }
      var rot: Int = ((mixed and 0xFFFF) ushr 8) - p
      if (rot < 0) {
        rot += 256
      }
      for (idx in chars.indices) {
        if (idx % 2 == 0) {
          chars[idx] = (chars[idx].code xor xorKey).toChar()
          // Rotates the key right by three bits within a byte (1 becomes 32), then mixes in the
          // decoded character, so each output depends on all earlier ones.
          xorKey = ((xorKey ushr 3) or (xorKey shl 5)) xor chars[idx].code
          xorKey = xorKey and 0xFF
        } else {
          // Odd positions use a second key that evolves separately from the even positions.
          chars[idx] = (chars[idx].code xor rot).toChar()
          rot = ((rot ushr 3) or (rot shl 5)) xor chars[idx].code
          rot = rot and 0xFF
        }
      }
      decodedStrings[n] = String(chars).intern()
    }
    return decodedStrings[n]!!
  }
  private val SBOX: IntArray = intArrayOf(
    95, 160, 249, 228, 4, 58, 65, 73, 196, 57, 224, 170, 178, 67, 47, 43,
    2, 184, 240, 44, 11, 253, 208, 205, 63, 152, 139, 124, 148, 122, 212, 21,
    115, 52, 10, 121, 166, 137, 101, 252, 247, 195, 114, 143, 239, 126, 227, 132,
    222, 174, 171, 210, 180, 150, 27, 188, 23, 13, 206, 129, 162, 225, 169, 24,
    19, 56, 36, 97, 197, 191, 151, 42, 60, 164, 202, 70, 108, 135, 204, 46,
    233, 103, 187, 105, 113, 72, 230, 243, 223, 81, 85, 220, 20, 66, 34, 192,
    235, 30, 86, 217, 69, 153, 200, 102, 213, 88, 156, 1, 131, 84, 120, 31,
    203, 144, 83, 244, 136, 90, 145, 246, 186, 189, 255, 173, 5, 231, 211, 134,
    76, 64, 15, 168, 236, 250, 16, 3, 163, 92, 138, 100, 119, 201, 49, 18,
    141, 185, 181, 161, 194, 117, 147, 12, 155, 82, 242, 183, 0, 128, 74, 215,
    112, 149, 175, 177, 140, 61, 35, 221, 14, 68, 226, 238, 107, 234, 75, 116,
    80, 93, 245, 229, 219, 218, 78, 71, 111, 133, 39, 127, 190, 237, 118, 45,
    89, 158, 9, 87, 165, 104, 33, 28, 17, 50, 125, 123, 216, 146, 94, 193,
    157, 29, 199, 96, 179, 172, 62, 167, 214, 77, 91, 7, 142, 59, 38, 176,
    25, 41, 6, 99, 109, 79, 48, 32, 209, 207, 22, 248, 37, 26, 232, 251,
    8, 198, 98, 106, 53, 241, 159, 154, 55, 110, 130, 54, 182, 254, 40
  )
}
