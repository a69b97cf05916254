/*
 * Handles document-synchronization requests from a guest: each list the protocol model emits is
 * run on the UI thread, and each request is handed to the delegate registered for it. Every
 * failure is turned into an RdFailureResponse carrying the request id. A single request has its
 * responses fired straight back. A batch has its responses collected and fired once, with global
 * markup suppressed while it runs. A client-operation listener brackets each list. Log and error
 * texts are assembled at run time from a packed string table in the companion object, decoded
 * lazily per slot and cached.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.util.ExceptionUtil
import com.intellij.util.SmartList
import com.intellij.util.application
import com.jetbrains.rd.framework.util.adviseSuspend
import com.jetbrains.rd.ide.model.RdAsyncDocumentModel
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors

class BackendAsyncRequestExecutor(private val session: GuestProjectSession) : LifetimedService() {
  init {
    // The subscription is made on the UI thread once the service is created, and it is bound to
    // serviceLifetime, so it ends when the service is disposed.
    serviceLifetime.launchOnUi { bindWithModel() }
  }

  /**
   * A getter with no backing field, so the chain from the session is evaluated again on each
   * access.
   */
  private val protocolModel: RdAsyncDocumentModel
    get() = session.solution.documentsOperationModel.synchronizationModel

  internal fun bindWithModel() {
    // The handler runs on the protocol's scheduler for as long as serviceLifetime lives, and each
    // emitted list is passed whole to executeRequests.
    protocolModel.requests.adviseSuspend(serviceLifetime, protocolModel.protocol.scheduler) {
      executeRequests(it)
    }
  }

  /**
   * The consumer is crossinline because it is called from inside the delegate's callback lambda,
   * where a non-local return is not allowed.
   */
  private suspend inline fun executeRequest(request: RdRequest, crossinline consumer: (RdResponse) -> Unit) {
    // toInt keeps only the low 32 bits of the literal, and the result feeds every decryptString
    // call in this method.
    val salt = 54650704586321L.toInt()
    // The debug prefix is computed once and reused by the cancellation and timing log lines below.
    val prefix = debugString(request).also {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(1540727850 - 16967, 1540727850 - 12050, salt) + it)
      }
    }
    val beforeExecution = System.nanoTime()

    try {
      IdeEventQueue.getInstance().restartIdleTimer()
      // If the safe-call chain yields null, as when no delegate is found, error throws an
      // IllegalStateException. The generic catch below then logs it and answers with a failure
      // response.
      BackendAsyncRequestDelegates.getDelegate(request)?.execute(session, request) { response ->
        consumer(response)
      } ?: error(decryptString(1540727850 - 16968, -1540727850 + 18756, salt) + request::class.simpleName +
                 decryptString(1540727850 - 16969, 1540727850 - 12805, salt) + request.id)
    }
    catch (e: ProcessCanceledException) {
      // ProcessCanceledException is caught before Throwable, so a cancellation is logged only at
      // debug level, not as an error. The client still receives a failure response with the
      // request's id.
      val throwableText = ExceptionUtil.getThrowableText(e)
      if (logger.isDebugEnabled) {
        logger.debug(decryptString(1540727850 - 16966, 1540727850 - 15524, salt) + prefix +
                     decryptString(1540727850 - 16959, 1540727850 - 27450, salt) + ClientId.current +
                     decryptString(1540727850 - 16960, -1540727850 + 27438, salt) + throwableText, null as Throwable?)
      }
      consumer(RdFailureResponse(throwableText, request.id))
    }
    catch (t: Throwable) {
      val throwableText = ExceptionUtil.getThrowableText(t)
      // Any other throwable is reported at error level and also answered with a failure response,
      // so a failing request produces a response instead of propagating out of the batch loop.
      logger.error(t)
      consumer(RdFailureResponse(throwableText, request.id))
    }
    finally {
      // The nanosecond difference is converted to fractional milliseconds, e.g. 2_500_000 ns gives
      // 2.5. It is computed in finally, so it also covers failed requests.
      val elapsed = (System.nanoTime() - beforeExecution) / 1_000_000.0
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(1540727850 - 16961, -1540727850 + 17774, salt) + prefix +
                     decryptString(1540727850 - 16962, -1540727850 + 36357, salt) + elapsed +
                     decryptString(1540727850 - 16955, 1540727850 - 13150, salt) + ClientId.current)
      }
    }
  }

  private suspend fun executeRequests(requests: List<RdRequest>) {
    // This fails outright when called off the dispatch thread. The subscription's scheduler is
    // expected to deliver here.
    application.assertIsDispatchThread()
    val salt = 58996782531658L.toInt()
    // Only two or more requests count as a batch. For an empty list, single() on the next lines
    // throws before the listener is notified.
    val isBatch = requests.size > 1
    val operationName = if (isBatch) decryptString(1111735740 + 17978, -1111735740 - 21593, salt)
    else debugString(requests.single())
    val operationListener = application.messageBus.syncPublisher(BackendClientOperationListener.TOPIC)

    try {
      // This call sits inside the try, so afterGuestOperation in the outer finally runs even if it
      // throws.
      operationListener.beforeGuestOperation(session.appSession, operationName)
      if (!isBatch) {
        // Each response the delegate produces is fired at once, wrapped in a one-element list.
        executeRequest(requests.single()) { response ->
          protocolModel.responses.fire(SmartList(response))
        }
      }
      else {
        val batchStart = System.nanoTime()
        // Requests run one after another, so responses are added in the order the consumers are
        // called, and all of them are fired together at the end.
        val collectedResults = SmartList<RdResponse>()

        val appSession = session.appSession

        val lifetime = LifetimeDefinition()
        try {
          // The suppression lasts only as long as this local lifetime, which the inner finally
          // terminates.
          BackendMarkupSuppressors.getInstance(appSession).globalSuppressor.suppress(lifetime.lifetime,
                                                                                     decryptString(1111735740 + 17956, 1111735740 + 30543, salt))
          for (request in requests) {
            executeRequest(request) { response: RdResponse ->
              collectedResults.add(response)
            }
          }
          if (logger.isTraceEnabled) {
            val elapsed = (System.nanoTime() - batchStart) / 1_000_000.0
            logger.trace(decryptString(1111735740 + 17957, 1111735740 + 24429, salt) + requests.size +
                         decryptString(1111735740 + 17958, 1111735740 + 49430, salt) + elapsed)
          }
          // The batch's responses are fired as a single list. The per-request consumers above only
          // collect them.
          protocolModel.responses.fire(collectedResults)
        }
        finally {
          // Terminating the lifetime ends the markup suppression even when the batch throws.
          lifetime.terminate()
        }
      }
    }
    finally {
      operationListener.afterGuestOperation(session.appSession, operationName)
    }
  }

  companion object {
    /**
     * Both arrays share slot numbers. The first holds unpacked entries, and the second caches the
     * decoded string for a slot after its first use.
     */
    private val encryptedStrings = arrayOfNulls<String>(29)
    private val decryptedStrings = arrayOfNulls<String>(29)

    init {
      // The second call starts at the count returned by the first, so its entries follow the first
      // call's in the table.
      val count = unpackStrings("", 3, 4, 0)
      unpackStrings("", 47, 5, count)
    }

    // Splits packed data into length-prefixed chunks and unmasks each one into the encrypted table.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
      // count is the next free slot. length is the size of the chunk about to be read, starting
      // with firstLength for the first chunk.
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // The mask cycles every seven characters. j % 7 lies in 0..6, so the else branch of
          // chunkMask is reached only for 6.
          chars[j] = (chars[j].code xor (key xor chunkMask(j % 7))).toChar()
        }
        encryptedStrings[count++] = String(chars).intern()
        position += length
        // The character after each chunk gives the next chunk's length. The loop stops once the
        // position reaches the end of the data and returns the next free slot.
        if (position >= data.length) return count
        length = data[position].code
        position++
      }
    }

    private fun chunkMask(index: Int): Int = when (index) {
      0 -> 123
      1 -> 95
      2 -> 68
      3 -> 91
      4 -> 115
      5 -> 60
      else -> 17
    }

    // Decodes a string constant from the encrypted table and caches the result.
    private fun decryptString(index: Int, key: Int, salt: Int): String {
      // Masking with 0xffff yields a non-negative slot, but it must also fall in 0..28, or the
      // array access throws.
      val slot = (index xor salt xor 0x7b2) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte selects a shift through the substitution table.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = key xor salt
        // A negative difference wraps into 0..255, e.g. a low byte of 10 with a shift of 20 gives
        // -10 + 256 = 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of the mixed value and is wrapped the
        // same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // This is an 8-bit right rotation by 3 followed by an XOR with the decoded character,
            // e.g. a key of 1 rotates to 32. The mask keeps the key within 0..255.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      // After the first decode the cached string is returned, so each slot is decoded at most
      // once.
      return decryptedStrings[slot]!!
    }

    /**
     * The argument is masked to 0..255 by its caller, so the else branch applies only to 255.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 191
      1 -> 18
      2 -> 244
      3 -> 143
      4 -> 14
      5 -> 155
      6 -> 204
      7 -> 34
      8 -> 213
      9 -> 243
      10 -> 93
      11 -> 126
      12 -> 207
      13 -> 116
      14 -> 220
      15 -> 217
      16 -> 79
      17 -> 48
      18 -> 58
      19 -> 37
      20 -> 19
      21 -> 231
      22 -> 240
      23 -> 196
      24 -> 147
      25 -> 164
      26 -> 43
      27 -> 246
      28 -> 96
      29 -> 45
      30 -> 44
      31 -> 2
      32 -> 167
      33 -> 194
      34 -> 185
      35 -> 81
      36 -> 51
      37 -> 57
      38 -> 141
      39 -> 172
      40 -> 78
      41 -> 205
      42 -> 94
      43 -> 178
      44 -> 92
      45 -> 212
      46 -> 118
      47 -> 46
      48 -> 239
      49 -> 183
      50 -> 38
      51 -> 4
      52 -> 64
      53 -> 129
      54 -> 3
      55 -> 105
      56 -> 146
      57 -> 248
      58 -> 162
      59 -> 128
      60 -> 89
      61 -> 7
      62 -> 251
      63 -> 13
      64 -> 42
      65 -> 104
      66 -> 106
      67 -> 250
      68 -> 157
      69 -> 82
      70 -> 209
      71 -> 113
      72 -> 39
      73 -> 174
      74 -> 137
      75 -> 28
      76 -> 187
      77 -> 84
      78 -> 226
      79 -> 225
      80 -> 27
      81 -> 198
      82 -> 110
      83 -> 95
      84 -> 189
      85 -> 168
      86 -> 102
      87 -> 109
      88 -> 91
      89 -> 61
      90 -> 98
      91 -> 41
      92 -> 233
      93 -> 159
      94 -> 74
      95 -> 166
      96 -> 169
      97 -> 103
      98 -> 23
      99 -> 31
      100 -> 21
      101 -> 76
      102 -> 80
      103 -> 6
      104 -> 122
      105 -> 71
      106 -> 120
      107 -> 62
      108 -> 30
      109 -> 140
      110 -> 199
      111 -> 223
      112 -> 227
      113 -> 73
      114 -> 67
      115 -> 127
      116 -> 134
      117 -> 53
      118 -> 63
      119 -> 173
      120 -> 182
      121 -> 66
      122 -> 65
      123 -> 206
      124 -> 203
      125 -> 184
      126 -> 228
      127 -> 68
      128 -> 211
      129 -> 235
      130 -> 175
      131 -> 36
      132 -> 50
      133 -> 26
      134 -> 125
      135 -> 24
      136 -> 135
      137 -> 133
      138 -> 177
      139 -> 108
      140 -> 237
      141 -> 33
      142 -> 70
      143 -> 124
      144 -> 99
      145 -> 148
      146 -> 86
      147 -> 193
      148 -> 69
      149 -> 188
      150 -> 75
      151 -> 216
      152 -> 221
      153 -> 232
      154 -> 171
      155 -> 132
      156 -> 255
      157 -> 56
      158 -> 186
      159 -> 161
      160 -> 83
      161 -> 55
      162 -> 121
      163 -> 238
      164 -> 192
      165 -> 170
      166 -> 229
      167 -> 154
      168 -> 119
      169 -> 208
      170 -> 222
      171 -> 247
      172 -> 1
      173 -> 153
      174 -> 32
      175 -> 230
      176 -> 100
      177 -> 11
      178 -> 200
      179 -> 12
      180 -> 160
      181 -> 59
      182 -> 0
      183 -> 151
      184 -> 54
      185 -> 253
      186 -> 101
      187 -> 202
      188 -> 115
      189 -> 236
      190 -> 17
      191 -> 144
      192 -> 190
      193 -> 201
      194 -> 150
      195 -> 85
      196 -> 77
      197 -> 252
      198 -> 163
      199 -> 254
      200 -> 179
      201 -> 156
      202 -> 97
      203 -> 142
      204 -> 180
      205 -> 224
      206 -> 139
      207 -> 29
      208 -> 5
      209 -> 114
      210 -> 152
      211 -> 72
      212 -> 9
      213 -> 40
      214 -> 195
      215 -> 181
      216 -> 245
      217 -> 25
      218 -> 112
      219 -> 52
      220 -> 214
      221 -> 131
      222 -> 165
      223 -> 138
      224 -> 149
      225 -> 117
      226 -> 15
      227 -> 107
      228 -> 8
      229 -> 87
      230 -> 249
      231 -> 158
      232 -> 176
      233 -> 234
      234 -> 60
      235 -> 10
      236 -> 130
      237 -> 47
      238 -> 88
      239 -> 242
      240 -> 20
      241 -> 22
      242 -> 241
      243 -> 218
      244 -> 197
      245 -> 215
      246 -> 111
      247 -> 49
      248 -> 145
      249 -> 35
      250 -> 90
      251 -> 219
      252 -> 136
      253 -> 123
      254 -> 16
      else -> 210
    }
  }
}
