/*
 * Handles one connection-state change for a client session. CLOSED, FAULTED and DECLINED end the
 * session's lifetime if it is still alive and log a message, and CLOSED also reports the owner to
 * ConnectionManager.onClosed. NOT_CONNECTED does nothing. CONNECTED with a live lifetime registers
 * the session under its certificate's client id and hands its transport, certificate, optional
 * lobby address, gateway, frames and notifier to ConnectionManager.connect. Log texts come from a
 * companion string table that is unpacked once when the class loads and decrypted per entry on
 * first use.
 */
package com.jetbrains.rdserver.clientjoin

import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.URI

/**
 * The state is fixed at construction, so each state change needs its own task instance.
 */
internal class ConnectionTask(
  private val session: ClientSession,
  private val state: ConnectionState
) : Runnable {
  override fun run() {
    when (state) {
      is ConnectionState.NOT_CONNECTED -> return
      is ConnectionState.CLOSED -> {
        // Only a lifetime that is still alive is logged and terminated, so a repeated CLOSED logs
        // nothing, yet onClosed below still runs every time.
        if (session.lifetimeDefinition.lifetime.isAlive) {
          ConnectionManager.log.info(session.logPrefix + decryptString(-1954777980 - -30825, -1954777980 - -2982, STRING_KEY.toInt()))
          session.lifetimeDefinition.terminate()
        }
        ConnectionManager.onClosed(session.owner)
        return
      }
      is ConnectionState.FAULTED -> {
        // Unlike CLOSED, this branch does not call ConnectionManager.onClosed.
        if (session.lifetimeDefinition.lifetime.isAlive) {
          ConnectionManager.log.info(session.logPrefix + decryptString(-1954777980 - -30824, 1954777980 - 26680, STRING_KEY.toInt()))
          session.lifetimeDefinition.terminate()
        }
        return
      }
      is ConnectionState.DECLINED -> {
        if (session.lifetimeDefinition.lifetime.isAlive) {
          ConnectionManager.log.info(session.logPrefix + decryptString(-1954777980 - -30827, 1954777980 - 23708, STRING_KEY.toInt()))
          session.lifetimeDefinition.terminate()
        }
        return
      }
      is ConnectionState.CONNECTED -> {
        // A CONNECTED state that arrives after the lifetime has ended is only logged; a live one
        // leaves the when and continues to registration.
        if (session.lifetimeDefinition.lifetime.isNotAlive) {
          ConnectionManager.log.info(session.logPrefix + decryptString(-1954777980 - -30826, 1954777980 - 33026, STRING_KEY.toInt()))
          return
        }
      }
    }
    // Only a CONNECTED state with a live lifetime gets here, because every other branch returns.
    val clientId = session.certificate.clientId
    val fingerprint = session.certificate.fingerprint
    // The transport gets its client id before the session is registered and connected.
    session.transport.clientId = clientId
    ConnectionManager.sessions(session.owner)[clientId] = LifetimeHolder(session.lifetimeDefinition)
    // The address is null when the fingerprint is null or empty; otherwise the fingerprint is
    // appended directly to the lobby server URL with no separator added.
    val address = if (fingerprint.isNullOrEmpty()) null else URI(CodeWithMeSystemSettings.lobbyUrl.value.serverURL.toString().trimEnd(*charArrayOf()) + fingerprint)
    ConnectionManager.connect(session.owner, session.lifetimeDefinition, session.transport, session.certificate, address, session.gateway, session.frames, session.notifier)
  }

  companion object {
    /**
     * toInt keeps only the low 32 bits of this Long before it is used as the key.
     */
    private const val STRING_KEY = 17216569139985L

    // Position-dependent xor mask applied while unpacking the string table
    private val UNPACK_MASK = intArrayOf(56, 120, 59, 36, 16, 20, 19)

    // Maps the first character of an encrypted string to its key offset
    private val KEY_TABLE = intArrayOf(
      117, 87, 36, 53, 229, 227, 223, 244, 141, 212,
      108, 101, 219, 24, 198, 153, 240, 66, 125, 89,
      13, 193, 248, 160, 33, 72, 157, 38, 211, 68,
      119, 11, 177, 179, 243, 140, 205, 135, 253, 146,
      164, 45, 192, 81, 151, 220, 71, 201, 48, 41,
      43, 17, 145, 188, 40, 185, 85, 195, 109, 231,
      239, 247, 107, 70, 191, 203, 171, 172, 154, 39,
      21, 138, 34, 186, 112, 102, 91, 133, 130, 84,
      74, 67, 182, 235, 176, 15, 16, 116, 73, 199,
      88, 76, 161, 19, 241, 110, 55, 44, 190, 208,
      131, 106, 54, 209, 30, 57, 128, 178, 136, 78,
      189, 52, 147, 93, 31, 51, 26, 166, 232, 123,
      181, 29, 92, 77, 82, 50, 118, 10, 60, 214,
      12, 127, 6, 152, 148, 144, 170, 80, 242, 228,
      75, 250, 129, 104, 255, 237, 59, 83, 213, 61,
      65, 86, 4, 1, 14, 221, 197, 111, 95, 126,
      105, 22, 200, 103, 173, 98, 236, 169, 155, 64,
      97, 28, 0, 167, 23, 217, 69, 175, 47, 252,
      149, 210, 207, 187, 120, 183, 226, 184, 3, 225,
      79, 168, 215, 137, 238, 204, 32, 150, 42, 224,
      90, 196, 218, 254, 124, 206, 251, 100, 139, 8,
      165, 62, 233, 35, 114, 142, 159, 202, 143, 2,
      174, 234, 194, 94, 25, 121, 56, 7, 249, 49,
      27, 20, 96, 58, 122, 132, 216, 180, 46, 245,
      99, 230, 163, 18, 37, 246, 115, 158, 5, 162,
      134, 113, 156, 63, 9, 222
    )

    /**
     * Both arrays are indexed the same way: the first holds the unpacked entries, and the second
     * caches each decrypted result.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(7)
      // The second call starts at the count returned by the first, so its entries follow on in the
      // same seven slots.
      val count = unpackStrings("", 54, 75, strings, 0)
      unpackStrings("", 5, 124, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(7)
    }

    // Splits length-prefixed chunks out of the packed data and undoes the first xor layer
    private fun unpackStrings(data: String, firstLength: Int, salt: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        // The first chunk uses firstLength; each later length is read from the prefix character
        // just before that chunk.
        val chars = data.substring(offset, offset + length).toCharArray()
        var i = 0
        do {
          // Each character is xored with the salt and a mask byte chosen by its position modulo 7.
          chars[i] = (chars[i].code xor (salt xor UNPACK_MASK[i % 7])).toChar()
          i++
        } while (i < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) {
          return count
        }
        length = data[offset].code
        offset++
      }
    }

    // Decrypts and caches one entry of the string table
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The 16-bit index must land within the seven table slots.
      val index = (id xor key xor 0xffc) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character of the stored entry selects the shift from KEY_TABLE.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed xor key drives even positions and the next byte drives odd
        // positions, each minus the shift and wrapped into 0..255; for example, a low byte of 10
        // with shift 30 gives -20, which wraps to 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits (0x01 becomes 0x20) and is then xored with
            // the just-decoded character, so each output depends on the earlier characters of the
            // same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The interned result is cached, so later calls return it without decrypting again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
