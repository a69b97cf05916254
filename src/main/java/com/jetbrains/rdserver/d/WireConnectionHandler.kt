/*
 * Admits one guest connection: every wire the guest opens is recorded, a single access decision is
 * obtained once, and each caller of connect learns whether its wire is the one installed. connect
 * stores the wire and starts the access request only on its first call; the decision lands in
 * stateFuture, whose callback completes resultFuture with the chosen wire and the decision. Ending
 * the handler's lifetime before a decision forces REJECT, and completing resultFuture in any way
 * ends the lifetime. stateFuture, resultFuture, lifetime, wires and activeWire are shared by all
 * of these paths, so the first completion of each future wins.
 */
package com.jetbrains.rdserver.d

import com.intellij.codeWithMe.ui.AccessNotification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rdserver.clientjoin.CertificateInfo
import com.jetbrains.rdserver.clientjoin.ConnectionManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.future.await

/**
 * Owns one guest's join attempt, identified by the certificate passed in; connectionRequest
 * supplies guestId and sessionId, while each connect call passes its own certificate to the access
 * request.
 */
class WireConnectionHandler(
        val project: Project,
        val connectionRequest: CertificateInfo,
        private val isHost: Boolean,
) {
    companion object {
        // per-position mask applied to the packed string table
        private val CHUNK_MASK = intArrayOf(47, 2, 102, 52, 76, 78, 38)

        // key offset selected by the first character of a table entry
        private val KEY_TABLE = intArrayOf(
                121, 127, 88, 130, 113, 125, 243, 163, 19, 184,
                253, 16, 149, 241, 9, 23, 123, 244, 0, 5,
                3, 84, 176, 64, 17, 41, 108, 83, 146, 122,
                221, 186, 169, 46, 200, 180, 159, 91, 132, 49,
                99, 124, 25, 211, 29, 181, 2, 168, 190, 216,
                100, 14, 138, 44, 224, 147, 12, 51, 202, 158,
                103, 48, 50, 222, 233, 26, 21, 203, 208, 134,
                226, 92, 199, 71, 148, 62, 85, 39, 116, 242,
                43, 205, 135, 139, 165, 229, 81, 212, 235, 37,
                187, 105, 86, 206, 120, 30, 11, 136, 53, 223,
                34, 161, 110, 172, 72, 220, 189, 24, 153, 107,
                192, 164, 33, 154, 1, 38, 230, 237, 247, 245,
                65, 104, 28, 60, 250, 201, 79, 166, 45, 194,
                249, 227, 175, 128, 225, 143, 13, 7, 218, 52,
                238, 31, 20, 193, 177, 231, 234, 173, 22, 228,
                207, 213, 47, 87, 89, 141, 171, 239, 232, 140,
                215, 198, 209, 133, 219, 95, 144, 155, 56, 74,
                54, 69, 204, 15, 35, 179, 55, 129, 90, 78,
                236, 178, 248, 80, 137, 185, 246, 73, 183, 18,
                111, 27, 75, 150, 10, 195, 6, 59, 156, 174,
                42, 98, 61, 115, 214, 191, 57, 117, 8, 167,
                4, 252, 255, 162, 70, 197, 118, 101, 240, 96,
                67, 210, 58, 157, 102, 112, 36, 68, 97, 188,
                77, 32, 142, 126, 131, 66, 145, 152, 106, 182,
                170, 93, 251, 82, 254, 40, 119, 151, 196, 76,
                109, 94, 160, 63, 114, 217,
        )

        /**
         * Built once when the companion object is initialised and only read afterwards;
         * decryptString takes an entry from here only when its cache slot is empty.
         */
        private val encryptedStrings: Array<String?> = unpackStringTable()
        /**
         * Cache parallel to encryptedStrings, so a selector must map to an index below 16.
         */
        private val decryptedStrings: Array<String?> = arrayOfNulls(16)
        private val LOG: Logger = Logger.getInstance(WireConnectionHandler::class.java)

        private fun unpackStringTable(): Array<String?> {
            val table = arrayOfNulls<String>(16)
            val count = unpackChunks("", 14, 119, table, 0)
            unpackChunks("", 4, 57, table, count)
            return table
        }

        // Reads length-prefixed chunks from the blob, unmasking each one into the table.
        private fun unpackChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = 0
            while (true) {
                val chars = blob.substring(position, position + length).toCharArray()
                for (index in chars.indices) {
                    chars[index] = (chars[index].code xor (key xor CHUNK_MASK[index % 7])).toChar()
                }
                table[count++] = String(chars).intern()
                position += length
                if (position >= blob.length) return count
                length = blob[position].code
                position++
            }
        }

        // Decodes a table entry on first use and caches the result.
        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of the combined value select the table slot; key here is the
            // caller's Long truncated to Int.
            val index = (selector xor key xor 0xffffedba.toInt()) and 0xffff
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            // The first encoded char picks the offset subtracted from both running keys.
            val offset = KEY_TABLE[chars[0].code and 0xff]
            val mixed = seed xor key
            // The low byte of seed xor key starts the even-position key and the next byte starts
            // the odd one; subtracting the offset may go negative, so 256 is added, e.g. 10 − 20 =
            // −10 becomes 246.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // After each char, its key is rotated right by three bits within a byte and
                    // XORed with the char just produced, so every char depends on all earlier
                    // chars of the same parity.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }
    }

    val guestId: String? = connectionRequest.pseudonym
    val sessionId: String = connectionRequest.title
    private val lifetime: LifetimeDefinition = LifetimeDefinition()
    /**
     * Receives the access decision; complete only takes effect once, so whichever of the
     * background request or lifetime termination finishes first decides.
     */
    private val stateFuture: CompletableFuture<GuestAcceptResult> = CompletableFuture()
    /**
     * Shared by every connect call; completed once with the installed wire and the decision.
     */
    private val resultFuture: CompletableFuture<Pair<ICodeWithMeWire, GuestAcceptResult>> = CompletableFuture()
    private val wires: ArrayList<ICodeWithMeWire> = ArrayList()
    /**
     * Guards launchHandshake so only one access request is made however many wires connect.
     */
    private val started: AtomicBoolean = AtomicBoolean()
    /**
     * First socket or QUIC wire seen; preferred over wires.first() when the handshake completes.
     */
    private var activeWire: ICodeWithMeWire? = null

    init {
        // Runs completeHandshake as soon as a decision exists, on the thread that completes
        // stateFuture.
        stateFuture.thenAccept { state ->
            completeHandshake(state)
        }

        // Terminating before any decision turns the pending request into a rejection, so waiting
        // callers are not left hanging.
        lifetime.onTermination {
            if (stateFuture.isCancelled || stateFuture.isDone) {
                return@onTermination
            }

            stateFuture.complete(GuestAcceptResult.REJECT)
        }

        // Whatever the outcome, including an exceptional one, the lifetime is ended once the
        // result is known, closing the notification bound to it.
        resultFuture.handle { _, _ ->
            lifetime.terminate()
        }
    }

    fun terminate() {
        lifetime.terminate()
    }

    private fun completeHandshake(state: GuestAcceptResult) {
        val key = 9230488206097L
        // Returns early if the result is already set, because both the stateFuture callback and
        // connect may reach here.
        if (resultFuture.isDone) return
        // Falls back to the earliest recorded wire when no socket or QUIC wire has arrived.
        val wire = activeWire ?: wires.first()
        val wireId = wire.id
        LOG.debug(decryptString(-603482453, -603446280 - 31915, key.toInt()) + wireId
                + decryptString(-603482454, -603446280 - 11122, key.toInt()) + guestId)
        resultFuture.complete(Pair(wire, state))
    }

    private fun requestAccess(certificateData: CertificateInfo): CompletableFuture<GuestAcceptResult> {
        val key = 11185021533155L
        val unattendedManager = UnattendedHostManager.instance
        // In unattended mode no user is asked; the manager's future is returned as is.
        if (unattendedManager.isUnattendedMode) {
            val output = unattendedManager.shouldAutomaticallyAcceptGuest(project, certificateData)
            LOG.info(decryptString(-926664900 - 24801, 926664900 + 15547, key.toInt()) + guestId
                    + decryptString(-926664900 - 24802, -926664900 - 29739, key.toInt()) + output)
            return output
        }

        // The validation code is looked up by the certificate title and shown alongside the
        // guest's pseudonym and client id.
        val validationCode = ConnectionManager.getInstance(project).getValidationCode(certificateData.title)

        // The notification is tied to this handler's lifetime, and its answer is reduced to ACCEPT
        // or REJECT.
        return AccessNotification.showNewAccessNotification(project, lifetime,
                certificateData.pseudonym, certificateData.clientId, validationCode)
                .thenApply { accessResult ->
                    if (accessResult.isAccept) GuestAcceptResult.ACCEPT else GuestAcceptResult.REJECT
                }
    }

    private fun launchHandshake(certificateData: CertificateInfo) {
        // Only the first caller proceeds; later connects just wait on resultFuture.
        if (!started.compareAndSet(false, true)) return

        project.lifetime.launchLongBackground {
            val guestResult = requestAccess(certificateData)

            // Any failure while waiting, including a cancelled future, becomes REJECT rather than
            // leaving stateFuture open.
            stateFuture.complete(try {
                guestResult.await()
            } catch (e: Exception) {
                GuestAcceptResult.REJECT
            })
        }
    }

    private fun ICodeWithMeWire.isSocketOrQuic(): Boolean {
        return when (streamTransport) {
            is SocketStreamTransport -> true
            is QuicStreamTransport -> true
            else -> false
        }
    }

    /**
     * The first socket or QUIC wire becomes the candidate to install; every wire is recorded and
     * the one-time access request is started. The returned future reports Installer with the
     * decision only for the wire that was chosen, Error with the exception message (or class name)
     * on failure, and Error with this wire's id for any other wire.
     */
    fun connect(wire: ICodeWithMeWire, connectionRequest: CertificateInfo): CompletableFuture<WireConnectStatus> {
        val key = 109795465656024L
        if (wire.isSocketOrQuic()) {
            if (activeWire == null) {
                LOG.debug(decryptString(1078312890 - 9301, 1078312890 + 12493, key.toInt()) + wire.id
                        + decryptString(1078312890 - 9296, -1078312890 - -9683, key.toInt()))
                activeWire = wire

                // If the decision arrived before this wire, completing here lets the new active
                // wire be chosen instead of waiting for a callback that already ran.
                if (stateFuture.isDone) {
                    completeHandshake(stateFuture.get())
                }
            }
        }

        synchronized(wires) {
            wires.add(wire)
        }

        LOG.debug(decryptString(1078312890 - 9298, 1078312890 + 3136, key.toInt()) + wire.id
                + decryptString(1078312890 - 9297, -1078312890 - -14073, key.toInt()) + guestId)
        launchHandshake(connectionRequest)
        return resultFuture.handle { wirePair, e ->
            when {
                e != null -> WireConnectStatus.Error(e.message ?: e.javaClass.name)
                // Identity comparison decides whether this caller's wire is the one installed.
                wire === wirePair.first -> WireConnectStatus.Installer(wirePair.second)
                else -> WireConnectStatus.Error(wire.id)
            }
        }
    }
}
