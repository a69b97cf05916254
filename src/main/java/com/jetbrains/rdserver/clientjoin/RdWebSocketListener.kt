/*
 * Handles the events of one java.net.http WebSocket that belongs to an RdClient. Open, text and
 * close events are posted to the IntelliJ application queue as OpenTask, TextTask and CloseTask
 * with ModalityState.any(). A pong resets the shared state counter to 0. Close and error both
 * terminate the connection lifetime, and error also removes connectionId from client.connections.
 * Guard and failure-wrapping helpers are reached through method handles that are linked once per
 * slot and cached in CallSiteLinkage.cells. Log texts come from packed tables that decode unpacks
 * on demand. Every callback ends with the default Listener behaviour.
 */
package com.jetbrains.rdserver.clientjoin

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.net.URI
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/**
 * The IntRef is shared with whoever builds the listener, so the reset in onPong is visible to
 * them. lifetime is terminated by both onClose and onError, and connectionId is the key that
 * onError removes from client.connections.
 */
class RdWebSocketListener internal constructor(
  internal val client: RdClient,
  internal val state: Ref.IntRef,
  internal val lifetime: LifetimeDefinition,
  internal val connectionId: Int,
): WebSocket.Listener {
  /**
   * OpenTask is posted rather than run here, so the work runs on the application event thread and
   * not on the WebSocket thread. ModalityState.any() lets it run even while a modal dialog is
   * open. The super call requests the first incoming message; without that request no message
   * callbacks arrive.
   */
  override fun onOpen(webSocket: WebSocket) {
    application.invokeLater(OpenTask(this, webSocket), ModalityState.any())
    super.onOpen(webSocket)
  }

  override fun onPing(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
    // l is passed to the guard and wrapper helpers as their second long argument. Truncated with
    // toInt, it is also the seed for decode.
    val l = 16417482110130L
    // The guard result is only tested against null. A null result turns ping tracing off whatever
    // the log level is.
    val guard = pingGuard(8116348061884599776L, l)
    val logger: Logger = Logs.logger
    // An IllegalArgumentException from this check is not swallowed. It is handed to
    // wrapPingCheckFailure, and whatever exception that returns is thrown instead.
    val tracing = try {
      guard != null && logger.isTraceEnabled
    } catch (e: IllegalArgumentException) {
      throw wrapPingCheckFailure(e, 8324254404466692865L, l)
    }
    if (tracing) {
      val decoded = try {
        // The payload bytes are read as UTF-8 text. A null message leaves decoded null, and a
        // decoding failure goes through wrapPingDecodeFailure instead.
        message?.let { Charsets.UTF_8.decode(it) }
      } catch (e: IllegalArgumentException) {
        throw wrapPingDecodeFailure(e, 8324254404466692865L, l)
      }
      // A null payload is logged as a packed placeholder literal. The id argument uses
      // (-n).toChar().code, which equals 65536 - n, so -25122 contributes 40414.
      val data: Any = decoded ?: decode(2117042640 + (-25122).toChar().code, -2117042640 + -(-31969).toChar().code, l.toInt())
      // The trace line is a decoded prefix followed by either the payload text or the placeholder.
      logger.trace(decode(2117042640 + (-25123).toChar().code, 2117042640 + (-4693).toChar().code, l.toInt()) + data)
    }
    // The default Listener behaviour requests the next message.
    return super.onPing(webSocket, message)
  }

  override fun onPong(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
    val l = 124932866966658L
    val guard = pongGuard(41500796127788496L, l)
    // The reset runs on every pong, before any guard or logging check. So a pong clears the shared
    // counter even when tracing is off or a later step throws.
    state.element = 0
    val logger: Logger = Logs.logger
    // This is the same level check as in onPing, but failures are routed through
    // wrapPongCheckFailure.
    val tracing = try {
      guard != null && logger.isTraceEnabled
    } catch (e: IllegalArgumentException) {
      throw wrapPongCheckFailure(e, 267346289391280945L, l)
    }
    if (tracing) {
      val decoded = try {
        message?.let { Charsets.UTF_8.decode(it) }
      } catch (e: IllegalArgumentException) {
        throw wrapPongDecodeFailure(e, 267346289391280945L, l)
      }
      // A null pong payload gets its own placeholder literal, separate from the ping one.
      val data: Any = decoded ?: decode(858246360 + (-23868).toChar().code, -858246360 - 16254, l.toInt())
      logger.trace(decode(858246360 + (-23869).toChar().code, 858246360 + 21199, l.toInt()) + data)
    }
    return super.onPong(webSocket, message)
  }

  override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
    val l = 24863927154206L
    // The guard result only decides whether fragmented text is rejected. When it is null, every
    // fragment passes.
    val guard = textGuard(-5616243838307528884L, l)
    // Only complete (non-fragmented) text messages are accepted while the guard is present.
    val complete = try {
      guard == null || last
    } catch (e: IllegalArgumentException) {
      throw wrapTextCheckFailure(e, -5680823407612259923L, l)
    }
    // Under the guard, a non-final fragment makes require throw IllegalArgumentException with a
    // decoded message. That fragment is then never posted, and super.onText is not reached.
    require(complete) { decode(361491060 - 3440, 361491060 - 18290, l.toInt()) }
    // Each accepted part is converted to a String and posted as its own TextTask. No buffering
    // happens here, so fragments that pass when the guard is null reach TextTask one by one and
    // are not joined.
    application.invokeLater(TextTask(this, data.toString()), ModalityState.any())
    return super.onText(webSocket, data, last)
  }

  override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
    val l = 138761292019404L
    // One key is used for every failure wrapper in this method.
    val key = -1010000818046021249L
    val guard = binaryGuard(-946460353263612002L, l)
    // The logged text is two packed literals around the client's URI. The binary payload itself is
    // never read or forwarded.
    val uri: URI = client.uri
    val text = decode(-511435140 - -32604, 511435140 - (-24858).toChar().code, l.toInt()) + uri +
      decode(-511435140 - -32607, -511435140 - -(-7855).toChar().code, l.toInt())
    // While the guard is present, binary messages are reported as errors in EAP, internal and test runs; otherwise as warnings.
    val severe = guard != null && (
      try {
        // The flags are checked in order EAP, internal, then unit-test mode, and the check
        // short-circuits. A later flag is read only if the earlier ones are false, and no flag is
        // read when the guard is null.
        application.isEAP
      } catch (e: IllegalArgumentException) {
        // A failure here passes through four wrappers in turn: EAP, internal, branch, then unit
        // test. translate hands each wrapper's result to the next stage.
        throw wrapBinaryUnitTestFailure(
          translate { wrapBinaryBranchFailure(translate { wrapBinaryInternalFailure(translate { wrapBinaryEapFailure(e, key, l) }, key, l) }, key, l) },
          key, l)
      } || try {
        application.isInternal
      } catch (e: IllegalArgumentException) {
        // A failure of the internal check skips the EAP wrapper and enters the same chain at the
        // internal stage.
        throw wrapBinaryUnitTestFailure(translate { wrapBinaryBranchFailure(translate { wrapBinaryInternalFailure(e, key, l) }, key, l) }, key, l)
      } || try {
        application.isUnitTestMode
      } catch (e: IllegalArgumentException) {
        // A failure of the unit-test check goes only through the last wrapper. So each flag's
        // failure joins the same chain at its own depth.
        throw wrapBinaryUnitTestFailure(e, key, l)
      })
    if (severe) {
      try {
        Logs.logger.error(text)
      } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException from the error-level log call is replaced by the result of
        // its own wrapper.
        throw wrapBinaryErrorFailure(e, key, l)
      }
    } else {
      try {
        Logs.logger.warn(text)
      } catch (e: IllegalArgumentException) {
        // The warning-level log call has a separate wrapper slot from the error-level one.
        throw wrapBinaryWarnFailure(e, key, l)
      }
    }
    // The super call requests the next message, so a binary frame is logged but does not stop
    // further delivery.
    return super.onBinary(webSocket, data, last)
  }

  override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
    // Terminating first, on the WebSocket thread, means everything bound to the lifetime is torn
    // down before the queued CloseTask runs.
    lifetime.terminate()
    // statusCode and reason are handed to CloseTask unchanged.
    application.invokeLater(CloseTask(this, statusCode, reason), ModalityState.any())
    return super.onClose(webSocket, statusCode, reason)
  }

  override fun onError(webSocket: WebSocket, ex: Throwable?) {
    val l = 106854973398656L
    // This is the same termination as in onClose, but nothing is posted to the application queue;
    // all error handling stays on the calling thread.
    lifetime.terminate()
    val logger: Logger = Logs.logger
    val uri: URI = client.uri
    // The warning carries a literal prefix, the URI and the throwable, which may be null.
    logger.warn(decode(482075460 - (-21069).toChar().code, 482075460 - (-28105).toChar().code, l.toInt()) + uri + "", ex)
    // Removal by connectionId happens here; onClose does not touch client.connections.
    client.connections.remove(connectionId)
    super.onError(webSocket, ex)
  }

  /**
   * Records the outcome of linking one helper slot: either a value or a LinkageError. get rethrows
   * a stored error, so a slot that failed once fails the same way on every later call without
   * retrying the lookup.
   */
  private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
      if (error != null) {
        throw error
      }

      return value
    }

    companion object {
      /**
       * There is one slot per helper below. 0 is the ping guard, 1 the bootstrap handle, 2 and 3
       * the ping wrappers, 4 the pong guard, 5 and 6 the pong wrappers, 7 the text guard, 8 the
       * text wrapper, 9 the binary guard, and 10 to 15 the binary wrappers. A null slot means it
       * is not linked yet.
       */
      val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray(16)

      /**
       * compareAndSet stores only into an empty slot. If two threads link the same slot at once,
       * the first stored outcome wins, and both callers return it rather than their own.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * This always throws. The RuntimeException return type only lets callers write throw
       * pass(e). Kotlin has no checked exceptions, so the original throwable escapes unchanged
       * whatever its kind.
       */
      fun pass(value: Throwable): RuntimeException {
        throw value
      }

      /**
       * args are expected as lookup, name and MethodType. The bootstrap result must be a CallSite
       * whose target type equals args[2], the type the caller later uses with invokeExact. Errors
       * pass through as they are; any other throwable becomes a BootstrapMethodError, which the
       * callers then cache through keep.
       */
      fun site(bootstrap: MethodHandle, vararg args: Any?): Any? {
        try {
          val value = bootstrap.invokeWithArguments(*args)
          if (value !is CallSite) {
            throw ClassCastException()
          }

          if (value.target.type() != args[2]) {
            throw WrongMethodTypeException()
          }

          return value
        } catch (value: Error) {
          throw value
        } catch (value: Throwable) {
          throw BootstrapMethodError(value)
        }
      }

      @Suppress("unused")
      fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? {
        try {
          if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java)) {
            throw BootstrapMethodError()
          }

          return MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (value: Error) {
          throw value
        } catch (value: Throwable) {
          throw BootstrapMethodError(value)
        }
      }

      /**
       * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause is
       * returned as is. Otherwise IllegalAccessException gives IllegalAccessError,
       * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
       * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. For example, a
       * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
       * exception.
       */
      fun failure(value: ReflectiveOperationException): LinkageError {
        val cause = value.cause
        if (cause is LinkageError) {
          return cause
        }

        var error: LinkageError = IncompatibleClassChangeError(value.message)
        if (value is IllegalAccessException) {
          error = IllegalAccessError(value.message)
        }

        if (value is NoSuchMethodException) {
          error = NoSuchMethodError(value.message)
        }

        if (value is NoSuchFieldException) {
          error = NoSuchFieldError(value.message)
        }

        // The cause is set to the original's cause when it has one, otherwise to the original
        // itself, so the trace of the lookup failure is kept.
        error.initCause(value.cause ?: value)
        return error
      }
    }
  }

  companion object {
    /**
     * Holds the 13 unpacked entries, still encoded. stringCache holds their decoded forms and is
     * filled one slot at a time by decode.
     */
    private val packedStrings: Array<String?>
    private val stringCache: Array<String?>

    // Unpacks the length-prefixed string blocks; each block uses its own seed.
    init {
      // Entries from both blocks share this array and are stored in order through count.
      val strings = arrayOfNulls<String>(13)
      var count = 0
      var source = ""
      var limit = source.length
      // This is the length of the first entry of the first block. The lengths of later entries are
      // read from the source itself.
      var chunk = 9
      // offset starts at -1 because each pass increments it before reading. The same increment
      // skips the length char between entries: after a 9-char entry, offset is 9, the length is
      // read there, and the next pass starts reading at 10.
      var offset = -1
      var seed = 97
      var firstBlock = true
      while (true) {
        offset++
        val chars = source.substring(offset, offset + chunk).toCharArray()
        var index = 0
        do {
          // The per-char mask cycles with period 7 and is combined with the block's seed before
          // the XOR.
          val mask = when (index % 7) {
            0 -> 38
            1 -> 4
            2 -> 6
            3 -> 98
            4 -> 32
            5 -> 1
            else -> 13
          }
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Interned so that equal texts share one instance.
        strings[count++] = String(chars).intern()
        offset += chunk
        if (offset < limit) {
          chunk = source[offset].code
          continue
        }
        // After the first block, the loop restarts on the second block with its own first length
        // and seed. After the second block, it stops.
        if (firstBlock) {
          source = ""
          limit = source.length
          chunk = 6
          offset = -1
          seed = 48
          firstBlock = false
          continue
        }
        break
      }
      packedStrings = strings
      // The cache starts empty, and decode fills it lazily.
      stringCache = arrayOfNulls(13)
    }

    @Suppress("unused")
    private fun passThrough(e: IllegalArgumentException) = e

    // Decodes a packed string on first use and caches the result.
    private fun decode(id: Int, key: Int, seed: Int): String {
      // The slot comes from id, seed and a fixed constant, keeping only the low 16 bits. It must
      // fall in 0..12 or the array access throws. For example, a combined value of 0x10005 maps to
      // slot 5.
      val slot = (id xor seed xor 0x6b1d) and 0xffff
      if (stringCache[slot] == null) {
        val chars = packedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first char picks a shift from a fixed 256-entry table. That
        // first char is still decoded by the loop below like the others.
        val shift = when (chars[0].code and 0xff) {
          0 -> 52
          1 -> 66
          2 -> 149
          3 -> 145
          4 -> 60
          5 -> 81
          6 -> 1
          7 -> 63
          8 -> 184
          9 -> 189
          10 -> 150
          11 -> 53
          12 -> 247
          13 -> 103
          14 -> 9
          15 -> 132
          16 -> 143
          17 -> 213
          18 -> 49
          19 -> 73
          20 -> 51
          21 -> 210
          22 -> 249
          23 -> 239
          24 -> 253
          25 -> 176
          26 -> 97
          27 -> 183
          28 -> 177
          29 -> 162
          30 -> 36
          31 -> 68
          32 -> 65
          33 -> 203
          34 -> 235
          35 -> 135
          36 -> 130
          37 -> 23
          38 -> 197
          39 -> 224
          40 -> 248
          41 -> 21
          42 -> 121
          43 -> 102
          44 -> 108
          45 -> 41
          46 -> 42
          47 -> 199
          48 -> 211
          49 -> 91
          50 -> 33
          51 -> 250
          52 -> 200
          53 -> 85
          54 -> 122
          55 -> 107
          56 -> 45
          57 -> 187
          58 -> 166
          59 -> 38
          60 -> 175
          61 -> 226
          62 -> 50
          63 -> 95
          64 -> 57
          65 -> 124
          66 -> 43
          67 -> 169
          68 -> 119
          69 -> 222
          70 -> 214
          71 -> 6
          72 -> 196
          73 -> 171
          74 -> 126
          75 -> 205
          76 -> 61
          77 -> 19
          78 -> 13
          79 -> 227
          80 -> 232
          81 -> 70
          82 -> 100
          83 -> 128
          84 -> 193
          85 -> 27
          86 -> 18
          87 -> 160
          88 -> 254
          89 -> 29
          90 -> 69
          91 -> 180
          92 -> 44
          93 -> 131
          94 -> 105
          95 -> 223
          96 -> 83
          97 -> 20
          98 -> 8
          99 -> 24
          100 -> 152
          101 -> 3
          102 -> 37
          103 -> 98
          104 -> 111
          105 -> 228
          106 -> 153
          107 -> 54
          108 -> 191
          109 -> 252
          110 -> 40
          111 -> 104
          112 -> 89
          113 -> 87
          114 -> 101
          115 -> 178
          116 -> 142
          117 -> 229
          118 -> 34
          119 -> 244
          120 -> 241
          121 -> 117
          122 -> 236
          123 -> 172
          124 -> 139
          125 -> 195
          126 -> 192
          127 -> 133
          128 -> 118
          129 -> 155
          130 -> 71
          131 -> 5
          132 -> 2
          133 -> 238
          134 -> 158
          135 -> 179
          136 -> 234
          137 -> 198
          138 -> 26
          139 -> 75
          140 -> 109
          141 -> 216
          142 -> 147
          143 -> 77
          144 -> 161
          145 -> 174
          146 -> 246
          147 -> 17
          148 -> 156
          149 -> 96
          150 -> 46
          151 -> 12
          152 -> 240
          153 -> 242
          154 -> 4
          155 -> 25
          156 -> 233
          157 -> 62
          158 -> 114
          159 -> 35
          160 -> 64
          161 -> 58
          162 -> 212
          163 -> 86
          164 -> 186
          165 -> 134
          166 -> 88
          167 -> 31
          168 -> 165
          169 -> 154
          170 -> 209
          171 -> 94
          172 -> 11
          173 -> 15
          174 -> 67
          175 -> 190
          176 -> 194
          177 -> 255
          178 -> 219
          179 -> 113
          180 -> 110
          181 -> 90
          182 -> 185
          183 -> 79
          184 -> 138
          185 -> 204
          186 -> 181
          187 -> 151
          188 -> 206
          189 -> 237
          190 -> 47
          191 -> 106
          192 -> 148
          193 -> 39
          194 -> 220
          195 -> 129
          196 -> 48
          197 -> 32
          198 -> 188
          199 -> 22
          200 -> 112
          201 -> 80
          202 -> 136
          203 -> 202
          204 -> 167
          205 -> 123
          206 -> 10
          207 -> 59
          208 -> 78
          209 -> 76
          210 -> 182
          211 -> 146
          212 -> 221
          213 -> 99
          214 -> 251
          215 -> 74
          216 -> 55
          217 -> 125
          218 -> 218
          219 -> 230
          220 -> 157
          221 -> 231
          222 -> 243
          223 -> 245
          224 -> 141
          225 -> 201
          226 -> 159
          227 -> 164
          228 -> 56
          229 -> 208
          230 -> 217
          231 -> 92
          232 -> 14
          233 -> 120
          234 -> 144
          235 -> 116
          236 -> 84
          237 -> 16
          238 -> 0
          239 -> 140
          240 -> 207
          241 -> 7
          242 -> 115
          243 -> 173
          244 -> 30
          245 -> 137
          246 -> 127
          247 -> 82
          248 -> 225
          249 -> 93
          250 -> 72
          251 -> 163
          252 -> 170
          253 -> 168
          254 -> 28
          else -> 215
        }
        // key and seed mix into two starting bytes: bits 0..7 for even positions and bits 8..15
        // for odd positions. Each is reduced by shift and wrapped into 0..255; for example, a low
        // byte of 10 with shift 52 gives 10 - 52 + 256 = 214.
        val mixed = key xor seed
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Even and odd positions use independent key streams. After each char, its stream byte is
        // rotated right by 3 within 8 bits (0x01 becomes 0x20) and XORed with the just-decoded
        // char, so each output depends on every earlier char of the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[index].code) and 0xff
          } else {
            chars[index] = (chars[index].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Later calls for this slot return the cached string without decoding again.
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }

    // Runs one stage of the chained failure translation and yields the exception handed to the next stage.
    private inline fun translate(stage: () -> IllegalArgumentException): IllegalArgumentException =
      try {
        // Throwing and then catching returns the stage's result. An IllegalArgumentException
        // thrown inside the stage is returned the same way, while any other exception escapes.
        throw stage()
      } catch (e: IllegalArgumentException) {
        e
      }

    /**
     * Links slot 1 to a static method of com.jetbrains.rd.ide.model.a that has the bootstrap
     * signature. The outcome, either the handle or an error, is kept in slot 1, so later calls
     * reuse it instead of repeating the lookup.
     */
    private fun bootstrapHandle(): MethodHandle {
      val linked = CallSiteLinkage.cells.get(1)
        ?: try {
          CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(com.jetbrains.rd.ide.model.a::class.java, "", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
          CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(1, null, error)
        }

      // A cached error is rethrown here, so every guard or wrapper that links through this handle
      // sees the same LinkageError.
      return linked.get() as MethodHandle
    }

    /**
     * Lookup, String and MethodType, returning a CallSite: the shape a bootstrap method must have.
     */
    private fun bootstrapType(): MethodType {
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * The guards take two longs and return a nullable String array. The callbacks never read its
     * contents; only null versus non-null matters.
     */
    private fun guardType(): MethodType {
      val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(Array<String?>::class.java, parameters)
    }

    /**
     * The wrappers take the cause as Object plus two longs and return the IllegalArgumentException
     * that the callback then throws.
     */
    private fun failureType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(IllegalArgumentException::class.java, parameters)
    }

    /**
     * On first use, slot 0 is linked through the bootstrap handle, and its target is then called
     * with exactly (long, long). invokeExact needs these static types to match guardType or it
     * throws WrongMethodTypeException. A cached LinkageError from get, or any throwable from the
     * call, leaves through pass unchanged.
     */
    private fun pingGuard(key: Long, seed: Long): Array<String?>? {
      val linked = CallSiteLinkage.cells.get(0)
        ?: try {
          CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(0, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(key, seed) as Array<String?>?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 2 is used when the trace-level check in onPing throws. The wrapped exception is
     * returned rather than thrown, and the caller throws it.
     */
    private fun wrapPingCheckFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(2)
        ?: try {
          CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(2, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 3 is used when UTF-8 decoding of a ping payload throws.
     */
    private fun wrapPingDecodeFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(3)
        ?: try {
          CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(3, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 4 follows the same linking and call pattern as pingGuard and is read by onPong.
     */
    private fun pongGuard(key: Long, seed: Long): Array<String?>? {
      val linked = CallSiteLinkage.cells.get(4)
        ?: try {
          CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(4, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(key, seed) as Array<String?>?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 5 wraps failures of the pong trace-level check.
     */
    private fun wrapPongCheckFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(5)
        ?: try {
          CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(5, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 6 wraps failures of pong payload decoding.
     */
    private fun wrapPongDecodeFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(6)
        ?: try {
          CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(6, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 7's result decides whether onText rejects non-final fragments.
     */
    private fun textGuard(key: Long, seed: Long): Array<String?>? {
      val linked = CallSiteLinkage.cells.get(7)
        ?: try {
          CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(7, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(key, seed) as Array<String?>?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 8 wraps failures of the fragment check in onText.
     */
    private fun wrapTextCheckFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(8)
        ?: try {
          CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(8, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * A non-null result from slot 9 is what allows onBinary to log at error level.
     */
    private fun binaryGuard(key: Long, seed: Long): Array<String?>? {
      val linked = CallSiteLinkage.cells.get(9)
        ?: try {
          CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(9, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(key, seed) as Array<String?>?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 10 is the first stage of the chain only for an isEAP failure.
     */
    private fun wrapBinaryEapFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(10)
        ?: try {
          CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(10, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 11 is the second stage for an isEAP failure and the first stage for an isInternal
     * failure.
     */
    private fun wrapBinaryInternalFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(11)
        ?: try {
          CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(11, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 12 sits between the internal and unit-test stages in both longer chains.
     */
    private fun wrapBinaryBranchFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(12)
        ?: try {
          CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(12, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 13 is the last stage of every chain and the only stage for an isUnitTestMode failure.
     */
    private fun wrapBinaryUnitTestFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(13)
        ?: try {
          CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(13, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 14 wraps a failure of the error-level log call in onBinary.
     */
    private fun wrapBinaryErrorFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(14)
        ?: try {
          CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(14, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 15 wraps a failure of the warning-level log call in onBinary.
     */
    private fun wrapBinaryWarnFailure(cause: Any?, key: Long, seed: Long): IllegalArgumentException {
      val linked = CallSiteLinkage.cells.get(15)
        ?: try {
          CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(15, null, error)
        }

      return try {
        (linked.get() as CallSite).target.invokeExact(cause, key, seed) as IllegalArgumentException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
  }
}
