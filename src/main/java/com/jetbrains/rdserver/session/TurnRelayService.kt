/*
 * Runs peer-to-peer sessions through a TURN relay, keeping one entry per live relay link in a
 * concurrent map. startRelay reuses an existing link, or in the background resolves the TURN
 * server, allocates a relayed socket, puts a QUIC server on it and records the link. Each session
 * owns a nested lifetime, and ending it removes the session's map entry. Every accepted QUIC
 * connection is handed to the project's ConnectionManager. The companion decodes the built-in
 * string constants once, caching each result.
 */
package com.jetbrains.rdserver.session

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.jetbrains.codeWithMe.model.RelayAddress
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificateProvider
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.statistics.TelephonyStatisticsCollector
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.firstOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.clientjoin.ConnectionManager
import com.jetbrains.rdserver.telephony.BackendTelephonyManager
import kotlinx.coroutines.future.asCompletableFuture
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap

/**
 * Project-level service: the IntelliJ platform creates one instance per Project.
 */
@Service
class TurnRelayService(val project: Project) {

  companion object {
    /**
     * Applied by decodeSegments in a cycle of seven: character k of a segment uses mask k % 7.
     */
    private val SEGMENT_MASKS = intArrayOf(125, 112, 102, 94, 64, 51, 59)

    /**
     * Lookup table of 256 entries, indexed by the low byte of an encoded string's first character
     * to give decrypt its offset.
     */
    private val KEY_PERMUTATION = intArrayOf(
      93, 67, 156, 53, 173, 125, 72, 123, 140, 207, 51, 96, 178, 3, 196, 229,
      34, 154, 127, 82, 168, 65, 117, 52, 138, 87, 30, 124, 198, 20, 192, 218,
      119, 212, 141, 54, 95, 219, 249, 136, 204, 44, 235, 83, 109, 101, 116, 25,
      252, 106, 251, 107, 231, 157, 177, 99, 248, 50, 186, 39, 160, 187, 216, 121,
      118, 239, 5, 59, 200, 240, 68, 206, 244, 32, 215, 1, 236, 8, 211, 134,
      36, 70, 113, 38, 143, 146, 15, 80, 112, 199, 174, 147, 203, 104, 89, 88,
      225, 213, 81, 254, 209, 12, 230, 64, 86, 27, 151, 97, 214, 191, 167, 46,
      73, 60, 19, 152, 111, 6, 250, 195, 69, 16, 179, 102, 78, 91, 133, 71,
      159, 21, 105, 149, 145, 110, 247, 103, 163, 208, 164, 35, 153, 243, 137, 76,
      9, 233, 253, 246, 37, 0, 129, 237, 221, 14, 55, 114, 188, 131, 17, 158,
      11, 194, 24, 144, 190, 139, 234, 223, 75, 47, 202, 184, 126, 142, 115, 48,
      217, 56, 245, 226, 28, 232, 26, 98, 79, 61, 222, 29, 4, 92, 150, 7,
      100, 197, 108, 128, 31, 90, 241, 189, 220, 62, 176, 13, 201, 2, 10, 185,
      155, 210, 77, 42, 193, 120, 43, 66, 162, 169, 166, 41, 135, 94, 18, 227,
      23, 183, 74, 122, 63, 238, 172, 205, 85, 161, 228, 165, 182, 175, 148, 49,
      171, 224, 57, 170, 22, 242, 132, 84, 180, 33, 130, 40, 181, 45, 58, 255)

    // Encoded string table, decoded when the class is loaded
    private val encryptedStrings: Array<String> = decodeStringTable()
    /**
     * Cache for decrypt, so each string is decoded at most once; indexes that decrypt computes
     * must fall within 0..16.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)

    /**
     * Companion properties initialise in textual order, so these constants must stay below
     * encryptedStrings and decryptedStrings, which decrypt reads.
     */
    @JvmField
    val RELAY_CONSTANT_1: String = decrypt(1352889838, -1352882696, 71595751934796L.toInt())

    @JvmField
    val RELAY_CONSTANT_2: String = decrypt(1352889833, 1352861036, 71595751934796L.toInt())

    @JvmField
    val RELAY_CONSTANT_3: String = decrypt(1352889832, 1352886073, 71595751934796L.toInt())

    @JvmField
    val RELAY_CONSTANT_4: String = decrypt(1352889835, 1352888492, 71595751934796L.toInt())

    @JvmField
    val RELAY_CONSTANT_5: String = decrypt(1352889834, -1352889926, 71595751934796L.toInt())

    @JvmField
    val RELAY_CONSTANT_6: String = decrypt(1352889845, 1352886512, 71595751934796L.toInt())

    private val logger = Logger.getInstance(TurnRelayService::class.java)

    /**
     * Process-wide flag shared by all projects; isEnabled and isDisabled are simply its two views.
     */
    private var disabled: Boolean = false

    @get:JvmStatic
    val isEnabled: Boolean
      get() = !disabled

    @get:JvmStatic
    val isDisabled: Boolean
      get() = disabled

    @JvmStatic
    fun setDisabled(value: Boolean) {
      disabled = value
    }

    private fun decodeStringTable(): Array<String> {
      val strings = ArrayList<String>(17)
      // Both calls append to the same list, so the table order, which decrypt indexes into, is the
      // first call's strings followed by the second's.
      decodeSegments("", 4, 72, strings)
      decodeSegments("", 28, 62, strings)
      return strings.toTypedArray()
    }

    // Each segment after the first is preceded by a char holding its length
    private fun decodeSegments(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var start = 0
      while (true) {
        val chars = data.substring(start, start + length).toCharArray()
        for (k in chars.indices) {
          // Each character is XORed with the segment key combined with the cycling mask, so equal
          // characters at positions 0 and 7 share a mask.
          chars[k] = (chars[k].code xor (key xor SEGMENT_MASKS[k % 7])).toChar()
        }
        into.add(String(chars).intern())
        val next = start + length
        // Ends when a segment runs to the end of data, so no trailing length character is read.
        if (next >= data.length) {
          break
        }
        length = data[next].code
        start = next + 1
      }
    }

    private fun decrypt(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits of the combined value are used as the table index.
      val index = (id xor key xor 0xfffffea9.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index].toCharArray()
      val offset = KEY_PERMUTATION[chars[0].code and 0xff]
      val mixed = salt xor key
      // Subtraction can go negative, so 256 is added to wrap into a byte; for example, a low byte
      // of 10 with an offset of 30 gives -20, then 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (k in chars.indices) {
        if (k % 2 == 0) {
          chars[k] = (chars[k].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits and mixes in the just-decoded character, so
          // each key depends on all earlier output; 0x01 rotates to 0x20.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
        }
        else {
          chars[k] = (chars[k].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
        }
      }
      val text = String(chars).intern()
      decryptedStrings[index] = text
      return text
    }
  }

  // Active relay sessions, keyed by their link
  private val turnClients = ConcurrentHashMap<URI, SessionEntry>()

  val sessionEndedSignal = Signal<Unit>()

  /**
   * The map is unordered, so "first" is whichever entry iteration yields first; null when there
   * are no sessions.
   */
  val firstServerUri: URI? get() = turnClients.firstOrNull()?.key

  fun getSessionListener(link: URI): SessionListener? = turnClients[link]?.listener

  /**
   * Reads the map twice, so it yields null if the entry is removed between the two lookups.
   */
  val relayName: String? get() = firstServerUri?.let { turnClients[it]?.key }

  fun terminateAllSessions() {
    // Works on a snapshot because terminating a lifetime runs its callback, which removes the
    // entry from turnClients during the loop.
    for (entry in turnClients.values.toList()) {
      val userDesc = entry.listener.relayName

      // Telephony counts as enabled only when the listener has a relay name and the project's
      // telephony setting is on.
      val isCodeWithMeTelephonyEnabled = userDesc != null && BackendTelephonyManager.getInstance(project).isTelephonyEnabled.value

      CodeWithMeLifecycleLogger.onSessionTerminated(project, entry.key, isCodeWithMeTelephonyEnabled)
      TelephonyStatisticsCollector.cwmSessionEnded(project, isCodeWithMeTelephonyEnabled)
      entry.lifetime.terminate()
    }
    // Fires once after all sessions have ended, even if there were none.
    sessionEndedSignal.fire()
  }

  /**
   * Returns the link of an existing relay, or starts a new relay in the background.
   */
  fun startRelay(hostCertificateOverride: HostCertificate? = null): CompletionStage<URI> {
    // Reuse the link of an existing relay
    firstServerUri?.let { return CompletableFuture.completedFuture(it) }

    // Without an override, the provider's default host certificate is used.
    val hostCertificate = hostCertificateOverride ?: HostCertificateProvider.getDefault()

    // Runs under the project lifetime, so closing the project cancels an allocation in progress.
    return project.lifetime.startUnderBackgroundProgressAsync(
      CodeWithMePluginBundle.message(decrypt(358476450 + 2621, -358476450 - -20962, 102391661857397L.toInt())),
      isIndeterminate = false,
      project = project) {
      // Nested in the project lifetime: it ends with the project or on its own, and ending it
      // stops the TURN client and QUIC server.
      val turnClientLifetime = project.lifetime.createNested()
      val turnClient = createTurnClient(turnClientLifetime, RELAY_CONSTANT_1, RELAY_CONSTANT_2, RELAY_CONSTANT_3)
      val relayAddress = allocateTurnRelay(turnClientLifetime, turnClient, hostCertificate)
      val link = URI(relayAddress.toString())
      turnClients[link] = SessionEntry(link.toString(), null, turnClientLifetime, SessionListener(null))
      // Keeps the map limited to live relays, which is why startRelay can return firstServerUri
      // directly.
      turnClientLifetime.onTermination { turnClients.remove(link) }
      link
    }.asCompletableFuture()
  }

  private fun createTurnClient(turnClientLifetime: Lifetime,
                               turnServerUrl: String,
                               turnServerUsername: String,
                               turnServerPassword: String): TurnClient {

    // An unparsable URL throws with the URL in the message; getByName resolves the host name and
    // may block or fail on lookup.
    val turnServerAddress = StunTurnUrl.tryParse(turnServerUrl).let { it ?: throw IllegalStateException(
      "${decrypt(-978197906, -978219572, 28150193855683L.toInt())}$turnServerUrl") }.let { InetSocketAddress(InetAddress.getByName(it.host), it.portNotNull) }
    logger.info("${decrypt(-978197905, 978218092, 28150193855683L.toInt())}${turnServerAddress.printToString()}")

    return TurnClient(turnClientLifetime, turnServerAddress, turnServerUsername, turnServerPassword)
  }

  private suspend fun allocateTurnRelay(turnClientLifetime: Lifetime,
                                        turnClient: TurnClient,
                                        hostCertificate: HostCertificate): RelayAddress {

    // Suspends until the TURN server grants an allocation, returning the socket to the server and
    // the public relayed address.
    val allocationInfo = turnClient.allocate()
    val turnSocket = allocationInfo.turnSocket
    val relayedAddress = allocationInfo.relayedAddress

    // The QUIC server gets its own lifetime, nested in the turn client's, so it ends when the
    // session does.
    acceptConnections(turnClientLifetime.createNested(), turnSocket, TransportType.TurnRelayQuic, hostCertificate, { })

    logger.info("${decrypt(1826902345, -1826903526, 69379074797542L.toInt())}${relayedAddress}")
    // The relay address is the decoded prefix followed directly by the relayed host string and the
    // port.
    return RelayAddress("${decrypt(1826902344, -1826900604, 69379074797542L.toInt())}${relayedAddress.hostString}${relayedAddress.port}")
  }

  private fun acceptConnections(lifetimeDef: LifetimeDefinition,
                                datagramSocketWrapper: IDatagramSocketWrapper,
                                transportType: TransportType,
                                hostCertificate: HostCertificate,
                                onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)? = null) {

    val quicServer = QuicServer(lifetimeDef, datagramSocketWrapper)

    val connectionManager = ConnectionManager.getInstance(project)

    // Subscription is bound to lifetimeDef, so connections stop being forwarded once it ends; each
    // one goes to ConnectionManager with this transport type and certificate.
    quicServer.acceptSignal.advise(lifetimeDef) { connection ->
      connectionManager.acceptConnection(project, connection, transportType, hostCertificate, onConnectionLifetimeTermination)
    }
  }
}
