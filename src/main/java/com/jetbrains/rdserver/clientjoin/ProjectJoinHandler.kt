/*
 * Reacts to a project becoming ready for a joining client. It subscribes an out-of-sync handler,
 * works out whether the client joined unattendedly, and starts two concurrent tasks on the first
 * solution, with a completion step once both are done. When no ClientIdService is available, the
 * Unscoped task variants run directly. Otherwise the same steps run with the service's current
 * client id switched to this client's (or to null if invalid), and the old value is put back
 * afterwards. Text such as the nested disposable name and the trace message comes from a companion
 * table of encoded strings, decoded on first use and cached by slot.
 */
package com.jetbrains.rdserver.clientjoin

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.platform.codeWithMe.session.ClientLifetimeProvider
import com.jetbrains.rd.util.first
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostProjectService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool

/**
 * Holds the per-client connection context and serves as a project-ready callback. Its properties
 * are internal because the handler itself is passed as `this` to the out-of-sync handler and to
 * every task and completion it schedules.
 */
class ProjectJoinHandler(
    internal val connectionManager: ConnectionManager,
    internal val lifetime: Lifetime,
    internal val solutionModel: SolutionModel,
    internal val certificate: CertificateInfo,
    internal val serverEndpoint: ServerEndpoint,
    internal val protocol: Protocol,
    internal val clientId: ClientId,
    internal val clientLifetimeProvider: ClientLifetimeProvider,
    internal val uiAutomation: UIAutomationInteractionModel,
    internal val listenerManager: PerClientProtocolExtListenerManager
) : (Project) -> Unit {
    /**
     * Lets the handler be passed wherever a (Project) -> Unit callback is expected; it only
     * forwards to onProjectReady.
     */
    override fun invoke(project: Project) {
        onProjectReady(project)
    }

    fun onProjectReady(project: Project) {
        // adviseOnce ties the subscription to this handler's lifetime and fires the handler at
        // most once.
        protocol.outOfSyncModels.adviseOnce(lifetime, OutOfSyncHandler(this, project))
        // One executor is built per call and shared by the session task and by every task and
        // completion, so solution-open work for this join goes through a single ApplicationRunner
        // over the application.
        val solutionOpenExecutor: Executor = FunctionExecutor(ApplicationRunner(application))
        var clientIdService = ClientIdService.tryGetInstance()
        if (clientIdService == null) {
            // Without the client id service everything runs without switching the current client id
            val projectService = UnattendedHostProjectService.getInstance(project)
            var wasClientJoinedUnattendedly = false
            // Unattended checks run only when a client state exists and carries flag 1; with a
            // null state the client counts as attended.
            val state = clientLifetimeProvider.currentState()
            if (state != null && state.hasFlag(1)) {
                // Because || short-circuits, each later check is skipped once an earlier one
                // succeeds: token join first, then a previously used valid token, then password
                // join.
                wasClientJoinedUnattendedly = projectService.wasClientJoinedViaToken(certificate.getClientKey())
                wasClientJoinedUnattendedly = wasClientJoinedUnattendedly || projectService.hasClientUsedValidTokenPreviously(certificate)
                wasClientJoinedUnattendedly = wasClientJoinedUnattendedly || UnattendedHostManager.getInstance()
                    .wasClientJoinedViaPassword(certificate.getClientKey())
            }

            if (wasClientJoinedUnattendedly) {
                // A client found to have joined unattendedly becomes the controller client id for
                // the unattended host, bound to this handler's lifetime.
                UnattendedHostManager.getInstance().setControllerClientId(lifetime, certificate.getClientKey())
            }
            // We open just the first solution.
            val solution = solutionModel.solutions.first().value
            // The nested disposable ends with the handler's lifetime; its name is a decoded prefix
            // with the client id appended.
            val solutionLifetime = lifetime.createNestedDisposable(
                decode(1441507860 + 2681, -1441507860 - 21031, STRING_KEY.toInt()) + clientId
            )
            // The session task runs on the solution-open executor while the client task runs on
            // the common ForkJoinPool, so the two proceed concurrently and neither waits for the
            // other.
            val sessionTask = CompletableFuture.runAsync(
                UnscopedSolutionOpenTask(
                    solution,
                    this, project,
                    solutionOpenExecutor
                ), solutionOpenExecutor
            )
            val clientTask = CompletableFuture.runAsync(
                UnscopedClientSolutionTask(
                    solution, solutionLifetime,
                    this, project,
                    solutionOpenExecutor
                ), ForkJoinPool.commonPool()
            )
            // The completion runs only after both tasks finish; if either completes exceptionally,
            // allOf does too and thenRun skips the completion.
            CompletableFuture.allOf(sessionTask, clientTask).thenRun(
                UnscopedClientJoinCompletion(
                    wasClientJoinedUnattendedly, solution,
                    this, project, solutionOpenExecutor
                )
            )
            // Returning here keeps the fallback path from reaching the client-id switching below.
            return
        }
        // An invalid client id is traced and replaced by no client id
        val clientIdValue = if (!clientIdService.isValid(clientId)) {
            val clientIdLogger = ClientId.clientIdLogger
            // The Throwable is built only when tracing is enabled, so normal runs avoid capturing
            // a stack.
            if (clientIdLogger.isTraceEnabled) {
                clientIdLogger.trace(
                    decode(1441507860 + 2682, -1441507860 - 20669, STRING_KEY.toInt()) + clientId +
                        decode(1441507860 + 2683, 1441507860 - 5012, STRING_KEY.toInt()) +
                        Throwable().fillInStackTrace()
                )
            }
            null
        } else {
            clientId.value
        }
        // The previous value is saved before the switch so the finally block can put it back even
        // if scheduling throws.
        val originalClientIdValue: String? = clientIdService.clientIdValue
        try {
            // Switching before any lookup means everything below runs with this client's id, or
            // null, as the service's current value.
            clientIdService.clientIdValue = clientIdValue
            val projectService = UnattendedHostProjectService.getInstance(project)
            var wasClientJoinedUnattendedly = false
            val state = clientLifetimeProvider.currentState()
            if (state != null && state.hasFlag(1)) {
                wasClientJoinedUnattendedly = projectService.wasClientJoinedViaToken(certificate.getClientKey())
                wasClientJoinedUnattendedly = wasClientJoinedUnattendedly || projectService.hasClientUsedValidTokenPreviously(certificate)
                wasClientJoinedUnattendedly = wasClientJoinedUnattendedly || UnattendedHostManager.getInstance()
                    .wasClientJoinedViaPassword(certificate.getClientKey())
            }

            if (wasClientJoinedUnattendedly) {
                UnattendedHostManager.getInstance().setControllerClientId(lifetime, certificate.getClientKey())
            }
            // We open just the first solution.
            val solution = solutionModel.solutions.first().value
            val solutionLifetime = lifetime.createNestedDisposable(
                decode(1441507860 + 2676, 1441507860 + 120, STRING_KEY.toInt()) + clientId
            )
            // Same scheduling as the fallback path, but with the scoped task and completion
            // classes.
            val sessionTask = CompletableFuture.runAsync(
                SolutionOpenTask(
                    solution,
                    this, project,
                    solutionOpenExecutor
                ), solutionOpenExecutor
            )
            val clientTask = CompletableFuture.runAsync(
                ClientSolutionTask(
                    solution, solutionLifetime,
                    this, project,
                    solutionOpenExecutor
                ), ForkJoinPool.commonPool()
            )
            CompletableFuture.allOf(sessionTask, clientTask).thenRun(
                ClientJoinCompletion(
                    wasClientJoinedUnattendedly, solution,
                    this, project, solutionOpenExecutor
                )
            )
        } finally {
            // Restoring happens as soon as scheduling ends, so the tasks may still be running
            // after the previous value is back in place.
            clientIdService.clientIdValue = originalClientIdValue
        }
    }

    private companion object {
        /**
         * Passed to decode as key through toInt(), which keeps only the low 32 bits of this Long.
         */
        private const val STRING_KEY = 28177838916017L

        /**
         * Both arrays have five slots; decodedStrings caches the decoded form of the entry at the
         * same slot in encodedStrings.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // Builds the encoded string table from its chunked, masked form
        init {
            val strings = arrayOfNulls<String>(5)
            var count = 0
            var blob = ""
            var length = blob.length
            // Each blob is read as a series of chunks. The first chunk length is preset, and after
            // each chunk the character right after it gives the next chunk's length.
            var chunkLength = 7
            var position = -1
            var blobKey = 96
            var lastBlob = false
            while (true) {
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with blobKey XOR a mask that cycles through seven
                    // values by its position in the chunk.
                    val mask = when (index % 7) {
                        0 -> 4
                        1 -> 118
                        2 -> 33
                        3 -> 87
                        4 -> 82
                        5 -> 42
                        else -> 73
                    }
                    chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Each unmasked chunk fills the next table slot in order and is interned.
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                // Once the first blob runs out, the loop moves to the second blob with its own
                // first chunk length and key. lastBlob then stops the loop when that one is used
                // up.
                blob = ""
                length = blob.length
                chunkLength = 23
                position = -1
                blobKey = 87
                lastBlob = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(5)
        }

        // Decodes and caches an entry of the encoded string table
        fun decode(index: Int, seed: Int, key: Int): String {
            // The slot comes from index, key and a constant combined by XOR and cut to 16 bits; it
            // must land within 0..4, or the array access throws.
            val slot = (index xor key xor 0xfffff53d.toInt()) and 0xffff
            // Only the first call for a slot decodes; later calls return the cached string and
            // ignore seed and key.
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The low byte of the first encoded character picks a shift from a fixed table,
                // and that shift is taken off both starting masks.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 139; 1 -> 173; 2 -> 54; 3 -> 170; 4 -> 68; 5 -> 145; 6 -> 193; 7 -> 22
                    8 -> 236; 9 -> 8; 10 -> 32; 11 -> 146; 12 -> 182; 13 -> 110; 14 -> 163; 15 -> 103
                    16 -> 120; 17 -> 184; 18 -> 186; 19 -> 69; 20 -> 214; 21 -> 232; 22 -> 224; 23 -> 17
                    24 -> 127; 25 -> 86; 26 -> 199; 27 -> 178; 28 -> 246; 29 -> 102; 30 -> 189; 31 -> 222
                    32 -> 124; 33 -> 228; 34 -> 218; 35 -> 162; 36 -> 188; 37 -> 129; 38 -> 63; 39 -> 196
                    40 -> 219; 41 -> 240; 42 -> 212; 43 -> 202; 44 -> 44; 45 -> 21; 46 -> 6; 47 -> 175
                    48 -> 130; 49 -> 231; 50 -> 7; 51 -> 82; 52 -> 83; 53 -> 252; 54 -> 41; 55 -> 166
                    56 -> 169; 57 -> 187; 58 -> 2; 59 -> 56; 60 -> 91; 61 -> 116; 62 -> 237; 63 -> 203
                    64 -> 24; 65 -> 177; 66 -> 215; 67 -> 247; 68 -> 238; 69 -> 25; 70 -> 60; 71 -> 239
                    72 -> 230; 73 -> 198; 74 -> 13; 75 -> 101; 76 -> 115; 77 -> 4; 78 -> 131; 79 -> 151
                    80 -> 108; 81 -> 81; 82 -> 58; 83 -> 89; 84 -> 251; 85 -> 111; 86 -> 157; 87 -> 138
                    88 -> 106; 89 -> 190; 90 -> 165; 91 -> 140; 92 -> 249; 93 -> 161; 94 -> 133; 95 -> 227
                    96 -> 200; 97 -> 179; 98 -> 80; 99 -> 90; 100 -> 76; 101 -> 208; 102 -> 248; 103 -> 137
                    104 -> 250; 105 -> 105; 106 -> 0; 107 -> 253; 108 -> 209; 109 -> 47; 110 -> 143; 111 -> 126
                    112 -> 14; 113 -> 39; 114 -> 245; 115 -> 154; 116 -> 244; 117 -> 153; 118 -> 36; 119 -> 70
                    120 -> 52; 121 -> 59; 122 -> 128; 123 -> 234; 124 -> 67; 125 -> 96; 126 -> 217; 127 -> 107
                    128 -> 125; 129 -> 194; 130 -> 148; 131 -> 87; 132 -> 104; 133 -> 9; 134 -> 10; 135 -> 92
                    136 -> 16; 137 -> 5; 138 -> 85; 139 -> 88; 140 -> 113; 141 -> 51; 142 -> 33; 143 -> 64
                    144 -> 185; 145 -> 30; 146 -> 241; 147 -> 117; 148 -> 40; 149 -> 42; 150 -> 158; 151 -> 75
                    152 -> 118; 153 -> 100; 154 -> 114; 155 -> 1; 156 -> 229; 157 -> 210; 158 -> 172; 159 -> 28
                    160 -> 156; 161 -> 150; 162 -> 49; 163 -> 84; 164 -> 57; 165 -> 235; 166 -> 254; 167 -> 191
                    168 -> 98; 169 -> 34; 170 -> 147; 171 -> 223; 172 -> 122; 173 -> 31; 174 -> 3; 175 -> 181
                    176 -> 95; 177 -> 160; 178 -> 159; 179 -> 66; 180 -> 12; 181 -> 171; 182 -> 255; 183 -> 152
                    184 -> 132; 185 -> 18; 186 -> 197; 187 -> 48; 188 -> 195; 189 -> 176; 190 -> 121; 191 -> 62
                    192 -> 55; 193 -> 45; 194 -> 46; 195 -> 71; 196 -> 37; 197 -> 144; 198 -> 26; 199 -> 142
                    200 -> 53; 201 -> 205; 202 -> 29; 203 -> 73; 204 -> 180; 205 -> 221; 206 -> 211; 207 -> 11
                    208 -> 99; 209 -> 38; 210 -> 192; 211 -> 225; 212 -> 97; 213 -> 50; 214 -> 155; 215 -> 123
                    216 -> 233; 217 -> 94; 218 -> 43; 219 -> 220; 220 -> 135; 221 -> 65; 222 -> 61; 223 -> 164
                    224 -> 242; 225 -> 23; 226 -> 19; 227 -> 226; 228 -> 183; 229 -> 204; 230 -> 20; 231 -> 201
                    232 -> 79; 233 -> 216; 234 -> 78; 235 -> 109; 236 -> 72; 237 -> 93; 238 -> 112; 239 -> 77
                    240 -> 213; 241 -> 119; 242 -> 35; 243 -> 134; 244 -> 168; 245 -> 243; 246 -> 136; 247 -> 141
                    248 -> 15; 249 -> 207; 250 -> 206; 251 -> 27; 252 -> 167; 253 -> 149; 254 -> 74
                    else -> 174
                }
                // The low byte of seed XOR key seeds the even-position mask and the next byte
                // seeds the odd-position one, each minus the shift and wrapped into 0..255. For
                // example, a low byte of 10 and a shift of 20 give -10, which becomes 246.
                val mixed = seed xor key
                var evenMask = (mixed and 0xff) - shift
                if (evenMask < 0) {
                    evenMask += 256
                }
                var oddMask = ((mixed and 0xffff) ushr 8) - shift
                if (oddMask < 0) {
                    oddMask += 256
                }
                // Even and odd positions decode with separate running masks. After each character,
                // its mask is rotated right by three bits within a byte and XORed with the
                // character just decoded, so each output depends on the earlier characters of the
                // same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenMask).toChar()
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning lets repeated decodes of equal text share one String instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
