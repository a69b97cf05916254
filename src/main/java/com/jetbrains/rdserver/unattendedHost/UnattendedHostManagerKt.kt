/*
 * Builds the direct-connection link that lets a client reach this unattended host, and answers
 * whether a client id is the controller. The string constants used for the link and the file
 * lookup are kept as masked character tables. decodeTable unpacks them once into DecodedStrings,
 * and decodeString unmasks one entry the first time it is asked for and caches it by index.
 * getJreBuild takes the runtime build from the running JVM or from a file under the plugin path,
 * and remoteDevDirectLink joins it with the host address, port, token, product code, slot defaults
 * and build number.
 */
@file:JvmName("UnattendedHostManagerKt")

package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.Project
import com.intellij.util.io.inputStream
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rdserver.d.ConnectionDefaults
import java.net.InetAddress

// XOR mask applied to the raw table chunks, cycled by character position
private val KEY_BYTES = intArrayOf(0x2c, 0x5b, 0x35, 0x6d, 0x31, 0x1b, 0x55)
// Substitution table indexed by the low byte of a table entry's first character
private val FIRST_BYTE_CODES = intArrayOf(
  0x41, 0x59, 0x71, 0x3d, 0xf6, 0xcd, 0x61, 0xfe, 0x4c, 0x19, 0x94, 0xfa, 0xbe, 0x78, 0x48, 0xf5,
  0xa7, 0x91, 0x1f, 0x18, 0x83, 0x66, 0x36, 0x24, 0xf8, 0x69, 0x4f, 0x79, 0x98, 0x1a, 0x42, 0x28,
  0x65, 0x08, 0x74, 0x77, 0xa5, 0xe4, 0xd0, 0x84, 0x4e, 0x6d, 0x53, 0xc0, 0xf2, 0x7e, 0x8c, 0xe9,
  0x2c, 0x39, 0x95, 0x49, 0x60, 0xf7, 0x5a, 0x40, 0x10, 0xc8, 0x01, 0x17, 0x27, 0x15, 0x64, 0x37,
  0x02, 0x16, 0x5e, 0x47, 0xe6, 0x8b, 0xe0, 0xc6, 0x43, 0x2d, 0xf4, 0x33, 0x46, 0xeb, 0xfc, 0xec,
  0x4b, 0x20, 0x1c, 0x30, 0x81, 0x56, 0x03, 0x67, 0x23, 0xd7, 0xad, 0x90, 0x8e, 0x0b, 0x8d, 0x0f,
  0x4d, 0xf1, 0x52, 0x0c, 0xc7, 0xc4, 0xfb, 0xff, 0x99, 0x82, 0x35, 0x12, 0xce, 0x6a, 0x9a, 0x26,
  0xb7, 0xd9, 0x2f, 0x5c, 0x51, 0x57, 0xdf, 0xb3, 0x89, 0xaf, 0x92, 0x62, 0x6c, 0x8f, 0xbd, 0xba,
  0x58, 0x21, 0xd4, 0x32, 0xdc, 0x13, 0xda, 0x38, 0x9e, 0x34, 0x6b, 0x14, 0xb2, 0x45, 0xcb, 0xa8,
  0xcf, 0x7d, 0x85, 0xde, 0xb1, 0x55, 0x11, 0xe5, 0x3b, 0x80, 0xd6, 0xa9, 0x1e, 0x87, 0x1b, 0x5f,
  0xd2, 0x63, 0x5b, 0xac, 0x9d, 0xa2, 0x86, 0x75, 0x44, 0x0e, 0xb6, 0xa3, 0x04, 0x05, 0xf0, 0xaa,
  0x25, 0x5d, 0x8a, 0xed, 0x68, 0xb4, 0x3a, 0x22, 0xef, 0x29, 0xa1, 0xd5, 0xbb, 0x88, 0xae, 0x0d,
  0xb8, 0xb5, 0xf3, 0xb0, 0xe3, 0x6e, 0x97, 0x72, 0xee, 0xa0, 0xc9, 0x54, 0xcc, 0x1d, 0x76, 0xe2,
  0xdb, 0x7b, 0x96, 0x3c, 0x2a, 0xdd, 0x2e, 0x9c, 0x4a, 0xe1, 0xc5, 0x7f, 0x50, 0xd1, 0x31, 0xa4,
  0x7c, 0x2b, 0xc3, 0xf9, 0xd8, 0x9f, 0x07, 0xfd, 0xa6, 0x9b, 0xb9, 0xca, 0x70, 0xe8, 0x0a, 0xea,
  0x3e, 0x09, 0x3f, 0x6f, 0x73, 0xab, 0x00, 0xbf, 0x93, 0xe7, 0xc2, 0x06, 0xbc, 0xd3, 0x7a, 0xc1
)

// The table is stored as two blobs of length-prefixed chunks, each masked with its own seed
private fun decodeTable(): Array<String> {
  val result = ArrayList<String>()

  decodeChunks("", 24, 0x0b, result)
  decodeChunks("", 4, 0x41, result)

  return result.toTypedArray()
}

/**
 * The first chunk has firstChunkSize characters, and each later chunk is preceded by one character
 * whose code gives its length. Every character is XORed with seed and the key byte at its position
 * modulo seven, so the mask restarts with each chunk.
 */
private fun decodeChunks(raw: String, firstChunkSize: Int, seed: Int, result: MutableList<String>) {
  val length = raw.length

  // Starts at -1 so the first increment lands on 0; later increments step past the length
  // character read at the end of each pass.
  var offset = -1
  var chunkSize = firstChunkSize

  while (true) {
    offset++
    val chars = raw.substring(offset, offset + chunkSize).toCharArray()

    for (i in chars.indices) {
      chars[i] = (chars[i].code xor (seed xor KEY_BYTES[i % KEY_BYTES.size])).toChar()
    }

    // Each decoded chunk becomes one table entry, in the order the chunks appear.
    result.add(String(chars).intern())

    offset += chunkSize
    if (offset >= length) {
      break
    }

    chunkSize = raw[offset].code
  }
}

/**
 * Built once when the file's class is initialized; the cache beside it has one slot per table
 * entry and fills lazily.
 */
private val DecodedStrings = decodeTable()
private val DecodedStringCache = arrayOfNulls<String>(DecodedStrings.size)

private fun decodeString(encodedIndex: Int, key: Int, tableIndex: Int): String {
  // Masking keeps the index within 0..65535; the same encodedIndex and tableIndex always select
  // the same slot, whatever key is passed.
  val cacheIndex = (encodedIndex xor tableIndex xor 0x30f7) and 0xFFFF

  if (DecodedStringCache[cacheIndex] == null) {
    val chars = DecodedStrings[cacheIndex].toCharArray()
    // The low byte of the entry's first character picks a value that offsets both starting states.
    val firstByte = FIRST_BYTE_CODES[chars[0].code and 0xFF]

    // The even state comes from the low byte of key xor tableIndex and the odd state from its
    // second byte, each reduced by firstByte and wrapped into 0..255.
    var evenState = ((key xor tableIndex) and 0xFF) - firstByte
    if (evenState < 0) evenState += 256

    var oddState = ((((key xor tableIndex) and 0xFFFF) ushr 8)) - firstByte
    if (oddState < 0) oddState += 256

    // Even and odd positions each run their own rolling key, fed by the decoded character
    for (i in chars.indices) {
      val ch = chars[i]

      if ((i and 1) == 0) {
        val code = ch.code
        chars[i] = (code xor evenState).toChar()
        // Rotates the 8-bit state right by three and mixes in the decoded character, so each
        // output depends on earlier outputs of the same parity; for example, state 0x01 rotates to
        // 0x20.
        evenState = ((evenState ushr 3) or (evenState shl 5)) xor chars[i].code
        evenState = evenState and 0xFF
      } else {
        val code = ch.code
        chars[i] = (code xor oddState).toChar()
        oddState = ((oddState ushr 3) or (oddState shl 5)) xor chars[i].code
        oddState = oddState and 0xFF
      }
    }

    // Later calls for this index return the cached string, so key only matters on the first call.
    DecodedStringCache[cacheIndex] = String(chars).intern()
  }

  return DecodedStringCache[cacheIndex]!!
}

fun getJreBuild(): String {
  // When running from sources, the version numbers are joined with no separator and the optional
  // part is appended; for example, [17, 0, 6] gives "1706" followed by that part.
  if (PluginManagerCore.isRunningFromSources()) {
    val version = Runtime.version()
    return version.version().joinToString("") + version.optional().get()
  }
  // Otherwise the whole file at a path resolved inside the plugin's directory is read and returned
  // as text.
  val pluginInstance = PluginManager.getPluginByClass(UnattendedHostManager::class.java)
  if (pluginInstance != null) {
    val jreBuildPath = pluginInstance.getPluginPath()
      .resolve(decodeString(293650005, -293661614, 293637793))
    return jreBuildPath.inputStream().use { it.readAllBytes() }.decodeToString()
  }
  // Throws IllegalStateException, with the class name appended to the message, when no plugin owns
  // the class.
  error(decodeString(293650007, 293649310, 293637793) + UnattendedHostManager::class.java.name)
}


fun remoteDevDirectLink(project: Project): String? {
  val unattendedHostManager = UnattendedHostManager.getInstance()

  // Returns null when the host does not allow direct connections.
  if (!unattendedHostManager.isConnectibleViaDirectOnly) {
    return null
  }

  val unattendedHostProjectService = UnattendedHostProjectService.getInstance(project)
  val initialConnectionToken = unattendedHostProjectService.createOrGetSingleUseConnectionToken()

  // Give the host up to 500 ms to publish its address; the result is read again below
  SpinWait.spinUntil(500) { unattendedHostManager.remoteDevConnectionAddress != null }

  // If the address is still missing after the wait, no link is produced.
  val backendAddress: Pair<InetAddress, Int> = unattendedHostManager.remoteDevConnectionAddress ?: return null

  val defaultSlots = ConnectionDefaults.instance.current().value()
  // Strips leading letters and hyphens, so "IU-233.1234" becomes "233.1234".
  val buildNumber = ApplicationInfo.getInstance().build.toString().dropWhile { it.isLetter() || it == '-' }
  val productCode = ApplicationInfo.getInstance().build.productCode
  val jreBuild = getJreBuild()
  val jreBuildParameter = if (jreBuild != null) decodeString(1611993283, -1612012177, 1611997241) + jreBuild else ""

  // The parts are joined in a fixed order, with the host address and port separated by a colon.
  return decodeString(1611993280, 1612007505, 1611997241) +
    backendAddress.first.hostAddress + ":" + backendAddress.second +
    decodeString(1611993281, 1612007495, 1611997241) +
    initialConnectionToken +
    decodeString(1611993310, -1612000598, 1611997241) +
    productCode +
    decodeString(1611993311, 1611995139, 1611997241) +
    defaultSlots +
    decodeString(1611993308, 1611996335, 1611997241) +
    buildNumber + jreBuildParameter
}

fun isUnderControllerClientId(): Boolean {
  // Checks the ClientId of the current context.
  return isControllerClientId(ClientId.current)
}

fun isControllerClientId(clientId: ClientId): Boolean {
  val unattendedHostManager = UnattendedHostManager.getInstance()
  // Outside unattended mode the answer is false, without consulting the manager's check.
  if (unattendedHostManager.isUnattendedMode) {
    return unattendedHostManager.isControllerClientId(clientId)
  }
  return false
}
