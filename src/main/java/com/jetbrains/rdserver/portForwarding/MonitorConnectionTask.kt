/*
 * Pumps bytes from a socket to the client side of an `RdConnection`. Each read of up to 4096 bytes
 * is forwarded through `sendToClient.fire`. The loop ends when the lifetime ends, the connection
 * reports closed or host EOF, the stream ends, a read returns 0, or any exception occurs, and
 * `closeSocket` runs after every such exit. Log text comes from a companion table that `decrypt`
 * decodes on first use and caches per slot. Two calls go through `CallSiteLinker`: one at the
 * start yields `guard`, and one per short read fills the trimmed copy.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.portForwarding.BackendPortForwardingModelHost.Companion.LOG
import java.io.IOException
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * Implemented as a plain `() -> Unit`, so the caller can run it on whatever thread it names
 * `threadName`.
 */
internal class MonitorConnectionTask(private val threadName: String, private val lifetime: Lifetime, private val rdConnection: RdConnection, private val connectionId: String, private val socket: Socket) : () -> Unit {
    override fun invoke() {
        // The low 32 bits, via `key.toInt()`, go to every `decrypt` call, and the full value goes
        // to both linked calls.
        val key = 101861400655583L
        // Linked through the bootstrap method; the read loop only runs while this is non-null
        val guard = CallSiteLinker.call(MethodHandles.lookup(), 0, MethodType.methodType(String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType), 3662872880110138594L, key) as String?
        if (guard == null || LOG.isDebugEnabled) {
            // This runs when `guard` is null even if debug logging is off, and the matching
            // message at the end follows the same rule.
            LOG.debug(decrypt(-1956255352, 1956280667, key.toInt()) + threadName + decrypt(-1956255351, 1956272118, key.toInt()), null)
        }
        // All three conditions are checked before every read, so a close or host EOF seen between
        // reads stops forwarding without another blocking read.
        while (lifetime.isAlive) {
            // With a null `guard`, the loop exits before the first read and goes straight to
            // `closeSocket`.
            if (guard == null) {
                break
            }
            if (rdConnection.closed.value) {
                break
            }
            if (rdConnection.hostSocketReadEOF.value) {
                break
            }

            try {
                if (LOG.isTraceEnabled) {
                    LOG.trace(decrypt(-1956255350, 1956271158, key.toInt()) + connectionId)
                }
                // A fresh buffer is allocated each pass because a full read sends `buf` itself.
                // Reusing it could overwrite bytes already handed to `sendToClient`.
                val buf = ByteArray(4096)
                // This blocks until data arrives, the stream ends (-1) or the socket's timeout
                // fires, which surfaces as `SocketTimeoutException`.
                val n = socket.getInputStream().read(buf)
                if (n == -1) { // eof
                    if (LOG.isDebugEnabled) {
                        LOG.debug(decrypt(-1956255349, -1956258859, key.toInt()) + connectionId, null)
                    }
                    break
                }
                // A zero-byte read is logged as an error and ends forwarding rather than being
                // retried.
                if (n == 0) {
                    LOG.error(decrypt(-1956255348, 1956251461, key.toInt()) + connectionId)
                    break
                }
                // For a full read of 4096 bytes, `buf` is sent as is. For 100 bytes, a new
                // 100-byte array is passed, together with `buf` and `n`, to the call linked in
                // slot 14, and that array is sent.
                val data =
                    if (n == buf.size) buf
                    else ByteArray(n).also {
                        CallSiteLinker.call(MethodHandles.lookup(), 14, MethodType.methodType(Void.TYPE, Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType), buf, 0, it, 0, n, 3663368405094154448L, key)
                    }

                if (LOG.isTraceEnabled) {
                    LOG.trace(decrypt(-1956255347, -1956252516, key.toInt()) + data.size + decrypt(-1956255346, 1956280671, key.toInt()) + connectionId)
                }
                rdConnection.sendToClient.fire(data)
            } catch (e: SocketTimeoutException) {
                if (LOG.isDebugEnabled) {
                    LOG.debug(decrypt(-1956255345, -1956270978, key.toInt()) + socket.soTimeout + decrypt(-1956255360, 1956257101, key.toInt()) + connectionId, null)
                }
                break
            } catch (e: SocketException) {
                LOG.warn(decrypt(-1956255358, 1956256196, key.toInt()) + e.javaClass + decrypt(-1956255357, 1956265970, key.toInt()) + (e.message ?: decrypt(-1956255359, 1956252152, key.toInt())) + decrypt(-1956255356, 1956265280, key.toInt()) + connectionId)
                break
            } catch (e: IOException) {
                LOG.warn(decrypt(-1956255355, -1956279542, key.toInt()) + connectionId, e)
                break
            } catch (e: Throwable) {
                LOG.warn(decrypt(-1956255354, 1956256701, key.toInt()) + connectionId, e)
                break
            }
        }
        // Reached after every exit from the loop.
        closeSocket(rdConnection)
        if (guard == null || LOG.isDebugEnabled) {
            LOG.debug(decrypt(-1956255353, 1956256864, key.toInt()) + threadName + decrypt(-1956255336, -1956272264, key.toInt()), null)
        }
    }

    private companion object {
        /**
         * Holds the 17 encoded entries built in `init`. `decrypted` is a same-sized cache filled
         * lazily by `decrypt`.
         */
        private val encrypted: Array<String?>
        private val decrypted: Array<String?>

        // Unpacks the encoded string table
        init {
            // Chunks are read from `data`: the first is 8 characters long, and each later chunk's
            // length is the code of the character just before it. `offset` starts at -1 so that
            // the `++` at the top of the loop skips that length character.
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 8
            var offset = -1
            var secondPart = false
            var mask = 49
            while (true) {
                offset++
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with `mask` combined with a key that cycles through
                    // seven values by position.
                    val shift = when (index % 7) {
                        0 -> 71
                        1 -> 65
                        2 -> 42
                        3 -> 17
                        4 -> 80
                        5 -> 89
                        else -> 111
                    }
                    chars[index] = (chars[index].code xor (mask xor shift)).toChar()
                    index++
                } while (index < chars.size)
                result[count++] = String(chars).intern()
                offset += chunkLength
                // While length characters remain, the next chunk is read. Otherwise the second
                // part is processed with mask 126, and after it the loop ends.
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 8
                offset = -1
                secondPart = true
                mask = 126
            }
            // `decrypted` stays empty until `decrypt` fills each slot on demand.
            encrypted = result
            decrypted = arrayOfNulls(17)
        }

        // Decodes and caches the table entry selected by id and key
        private fun decrypt(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits form the index. It must land within the 17 entries, or the
            // array access fails.
            val slot = (id xor key xor 0xffffdf57.toInt()) and 0xffff
            // Each slot is decoded once, and later calls return the cached string.
            if (decrypted[slot] == null) {
                val chars = encrypted[slot]!!.toCharArray()
                // The first character's low byte selects an offset from a fixed byte table, and
                // codes outside 0..254 fall through to 108.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 59; 1 -> 43; 2 -> 15; 3 -> 4; 4 -> 249; 5 -> 118; 6 -> 3; 7 -> 208
                    8 -> 37; 9 -> 55; 10 -> 69; 11 -> 5; 12 -> 189; 13 -> 115; 14 -> 110; 15 -> 13
                    16 -> 66; 17 -> 114; 18 -> 54; 19 -> 187; 20 -> 131; 21 -> 211; 22 -> 41; 23 -> 92
                    24 -> 22; 25 -> 182; 26 -> 216; 27 -> 8; 28 -> 7; 29 -> 36; 30 -> 200; 31 -> 243
                    32 -> 46; 33 -> 253; 34 -> 222; 35 -> 20; 36 -> 137; 37 -> 241; 38 -> 85; 39 -> 205
                    40 -> 88; 41 -> 34; 42 -> 33; 43 -> 101; 44 -> 23; 45 -> 152; 46 -> 204; 47 -> 67
                    48 -> 175; 49 -> 89; 50 -> 42; 51 -> 135; 52 -> 32; 53 -> 155; 54 -> 145; 55 -> 30
                    56 -> 251; 57 -> 119; 58 -> 228; 59 -> 143; 60 -> 237; 61 -> 97; 62 -> 157; 63 -> 116
                    64 -> 234; 65 -> 159; 66 -> 163; 67 -> 99; 68 -> 178; 69 -> 112; 70 -> 49; 71 -> 70
                    72 -> 40; 73 -> 91; 74 -> 10; 75 -> 80; 76 -> 223; 77 -> 100; 78 -> 198; 79 -> 146
                    80 -> 212; 81 -> 14; 82 -> 57; 83 -> 104; 84 -> 29; 85 -> 239; 86 -> 60; 87 -> 95
                    88 -> 235; 89 -> 199; 90 -> 181; 91 -> 161; 92 -> 113; 93 -> 217; 94 -> 179; 95 -> 38
                    96 -> 166; 97 -> 215; 98 -> 169; 99 -> 229; 100 -> 172; 101 -> 197; 102 -> 84; 103 -> 98
                    104 -> 176; 105 -> 21; 106 -> 50; 107 -> 96; 108 -> 140; 109 -> 191; 110 -> 144; 111 -> 149
                    112 -> 219; 113 -> 203; 114 -> 86; 115 -> 188; 116 -> 207; 117 -> 174; 118 -> 51; 119 -> 171
                    120 -> 52; 121 -> 129; 122 -> 65; 123 -> 125; 124 -> 231; 125 -> 141; 126 -> 58; 127 -> 106
                    128 -> 11; 129 -> 136; 130 -> 156; 131 -> 63; 132 -> 73; 133 -> 248; 134 -> 128; 135 -> 193
                    136 -> 39; 137 -> 213; 138 -> 210; 139 -> 224; 140 -> 246; 141 -> 90; 142 -> 236; 143 -> 81
                    144 -> 226; 145 -> 17; 146 -> 190; 147 -> 194; 148 -> 244; 149 -> 158; 150 -> 162; 151 -> 160
                    152 -> 132; 153 -> 79; 154 -> 153; 155 -> 28; 156 -> 238; 157 -> 230; 158 -> 120; 159 -> 6
                    160 -> 25; 161 -> 93; 162 -> 24; 163 -> 214; 164 -> 87; 165 -> 124; 166 -> 209; 167 -> 107
                    168 -> 64; 169 -> 142; 170 -> 168; 171 -> 250; 172 -> 19; 173 -> 45; 174 -> 254; 175 -> 139
                    176 -> 220; 177 -> 185; 178 -> 68; 179 -> 9; 180 -> 130; 181 -> 133; 182 -> 177; 183 -> 147
                    184 -> 56; 185 -> 180; 186 -> 53; 187 -> 134; 188 -> 105; 189 -> 165; 190 -> 109; 191 -> 82
                    192 -> 173; 193 -> 195; 194 -> 233; 195 -> 103; 196 -> 227; 197 -> 18; 198 -> 76; 199 -> 202
                    200 -> 71; 201 -> 111; 202 -> 186; 203 -> 154; 204 -> 102; 205 -> 26; 206 -> 126; 207 -> 127
                    208 -> 196; 209 -> 122; 210 -> 150; 211 -> 16; 212 -> 123; 213 -> 74; 214 -> 47; 215 -> 61
                    216 -> 62; 217 -> 170; 218 -> 206; 219 -> 44; 220 -> 192; 221 -> 77; 222 -> 75; 223 -> 245
                    224 -> 164; 225 -> 201; 226 -> 247; 227 -> 240; 228 -> 138; 229 -> 221; 230 -> 252; 231 -> 151
                    232 -> 27; 233 -> 218; 234 -> 1; 235 -> 2; 236 -> 94; 237 -> 35; 238 -> 0; 239 -> 184
                    240 -> 121; 241 -> 232; 242 -> 83; 243 -> 225; 244 -> 72; 245 -> 117; 246 -> 31; 247 -> 255
                    248 -> 12; 249 -> 148; 250 -> 167; 251 -> 242; 252 -> 183; 253 -> 78; 254 -> 48
                    else -> 108
                }
                // Two starting keys are derived from `seed xor key`, one from its low byte and one
                // from its second byte, each minus `offset` and wrapped into 0..255. For example,
                // a low byte of 10 with an offset of 20 gives 10 - 20 + 256 = 246.
                val mixed = seed xor key
                var even = (mixed and 0xff) - offset
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - offset
                if (odd < 0) {
                    odd += 256
                }
                // Even and odd positions use separate keys. After each character, its key is
                // rotated right by 3 within 8 bits and XORed with the decoded character, so each
                // output depends on the previous one of the same parity.
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor even).toChar()
                        even = (((even ushr 3) or (even shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // The interned result is cached, so repeated log lines reuse one string instance
                // per slot.
                decrypted[slot] = String(chars).intern()
            }
            return decrypted[slot]!!
        }
    }
}
