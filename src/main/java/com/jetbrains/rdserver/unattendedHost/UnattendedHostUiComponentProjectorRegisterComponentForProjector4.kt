/*
 * Puts a component back into its previous parent in place of a placeholder, and runs that swap
 * under the client id named by ClientId.localId when the ClientIdService accepts it. invoke first
 * asks flagSite for a predicate. A zero predicate skips all client-id work and calls
 * restoreComponent directly; otherwise the service's clientIdValue is set for the swap and reset
 * in a finally block. flagSite and exceptionSite link call sites through a BootstrapHost method
 * handle, and CallSiteLinkage cells cache each linked value or linkage error. decodeString turns
 * entries of a static table into trace message text and caches each decoded entry.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.jetbrains.rd.ide.model.BootstrapHost
import java.awt.Component
import java.awt.Container
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.JComponent

/**
 * Holds the three parts of the swap: the placeholder to take out, the container to restore into
 * and the component to put back. Instances run as a Function0 through invoke.
 */
internal class UnattendedHostUiComponentProjectorRegisterComponentForProjector4(
private val placeholderComponent: JComponent?,
private val previousParent: Container?,
private val component: Component,
) : Function0<Unit> {
  override fun invoke(): Unit {
    // The same callerKey goes to flagSite and to every exceptionSite call. decodeString receives
    // it truncated by toInt and xors it into both the table index and the cipher key.
    val callerKey = 83003328020740L
    val predicate = flagSite(-4248849636434512201L, callerKey)
    // localId is read before the predicate test, so it is fetched even on the zero path that never
    // uses it.
    val localId = ClientId.localId
    // A zero predicate bypasses ClientIdService entirely, and the components are swapped under
    // whatever client id is current.
    if (predicate == 0) {
      restoreComponent(predicate)
      return
    }
    // A RuntimeException from tryGetInstance is not rethrown as is. exceptionSite with cell 3
    // produces the RuntimeException that is thrown instead.
    val clientIdService = try {
      ClientIdService.tryGetInstance()
    } catch (ex: RuntimeException) {
      throw exceptionSite(3, ex, -4147802411498501709L, callerKey)
    }
    // With no service there is no clientIdValue to save and restore, so the swap runs directly.
    if (clientIdService == null) {
      restoreComponent(predicate)
      return
    }
    // newClientId is null when the service rejects localId and is the id's value otherwise. It is
    // installed only while restoreComponent runs.
    val newClientId: String?
    if (!clientIdService.isValid(localId)) {
      val logger = ClientId.clientIdLogger
      val traceEnabled = try {
        // predicate is already known to be non-zero here, so the result depends only on the
        // logger's trace level.
        predicate != 0 && logger.isTraceEnabled
      } catch (ex: RuntimeException) {
        throw exceptionSite(4, ex, -4147802411498501709L, callerKey)
      }
      if (traceEnabled) {
        // The message is two decoded table entries placed around localId, followed by a new
        // Throwable. Appending the Throwable adds only its toString text, not its stack frames.
        logger.trace(StringBuilder().append(decodeString(1209907170 + (-22417 and 0xffff), 1209907170 + 22988, callerKey.toInt()))
            .append(localId).append(decodeString(1209907170 + (-22418 and 0xffff), 1209907170 + 31346, callerKey.toInt()))
            .append(Throwable().fillInStackTrace()).toString())
      }
      // A rejected id clears the client id during the swap instead of leaving the old one in
      // place.
      newClientId = null
    } else {
      newClientId = try {
        localId.value
      } catch (ex: RuntimeException) {
        throw exceptionSite(5, ex, -4147802411498501709L, callerKey)
      }
    }
    // The old value is captured before the change so that the finally block can restore it even if
    // restoreComponent throws.
    val oldClientId = clientIdService.clientIdValue
    try {
      clientIdService.clientIdValue = newClientId
      restoreComponent(predicate)
    } finally {
      clientIdService.clientIdValue = oldClientId
    }
  }

  // The placeholder is swapped back for the component only while the linked predicate is non-zero.
  private fun restoreComponent(predicate: Int) {
    // container starts as the placeholder and is replaced by previousParent only on the non-zero
    // path.
    var container: Container? = placeholderComponent
    if (predicate != 0) {
      val parent = previousParent
      // The placeholder is removed only when both it and previousParent exist. A null placeholder
      // skips the removal, but previousParent still receives component.
      if (container != null && parent != null) {
        parent.remove(placeholderComponent)
      }
      container = previousParent
    }
    if (predicate == 0) {
      container!!.add(container)
    } else {
      // A null previousParent leaves component unattached and raises no error.
      if (container == null) {
        return
      }
      container.add(component)
    }
  }

  /**
   * Returns the table entry chosen by indexKey, decoding it on first use and caching the interned
   * result in decodedStrings. The index is the low 16 bits of indexKey xor callerKey xor a fixed
   * mask, so it must fall inside the two-entry table or the array access throws.
   */
  private fun decodeString(indexKey: Int, cipherKey: Int, callerKey: Int): String {
    val index = (indexKey xor callerKey xor 0xffffa155.toInt()) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first character selects a shift from a fixed table. Every byte value
      // maps to exactly one shift, and 255 falls through to else.
      val shift = when (chars[0].code and 0xff) {
        0 -> 149
        1 -> 115
        2 -> 34
        3 -> 98
        4 -> 46
        5 -> 119
        6 -> 161
        7 -> 108
        8 -> 202
        9 -> 137
        10 -> 53
        11 -> 129
        12 -> 198
        13 -> 231
        14 -> 191
        15 -> 245
        16 -> 88
        17 -> 176
        18 -> 206
        19 -> 234
        20 -> 205
        21 -> 1
        22 -> 252
        23 -> 229
        24 -> 99
        25 -> 197
        26 -> 74
        27 -> 113
        28 -> 168
        29 -> 63
        30 -> 92
        31 -> 19
        32 -> 97
        33 -> 244
        34 -> 182
        35 -> 18
        36 -> 216
        37 -> 207
        38 -> 132
        39 -> 7
        40 -> 240
        41 -> 174
        42 -> 58
        43 -> 35
        44 -> 62
        45 -> 95
        46 -> 220
        47 -> 39
        48 -> 64
        49 -> 96
        50 -> 87
        51 -> 75
        52 -> 186
        53 -> 31
        54 -> 150
        55 -> 81
        56 -> 109
        57 -> 101
        58 -> 26
        59 -> 163
        60 -> 250
        61 -> 243
        62 -> 0
        63 -> 21
        64 -> 184
        65 -> 24
        66 -> 235
        67 -> 84
        68 -> 181
        69 -> 208
        70 -> 37
        71 -> 224
        72 -> 233
        73 -> 162
        74 -> 32
        75 -> 195
        76 -> 13
        77 -> 226
        78 -> 94
        79 -> 164
        80 -> 15
        81 -> 69
        82 -> 154
        83 -> 116
        84 -> 212
        85 -> 171
        86 -> 127
        87 -> 203
        88 -> 43
        89 -> 110
        90 -> 50
        91 -> 78
        92 -> 28
        93 -> 79
        94 -> 169
        95 -> 55
        96 -> 4
        97 -> 45
        98 -> 140
        99 -> 89
        100 -> 9
        101 -> 56
        102 -> 177
        103 -> 5
        104 -> 125
        105 -> 77
        106 -> 160
        107 -> 251
        108 -> 133
        109 -> 222
        110 -> 238
        111 -> 36
        112 -> 54
        113 -> 255
        114 -> 72
        115 -> 227
        116 -> 114
        117 -> 22
        118 -> 241
        119 -> 103
        120 -> 85
        121 -> 148
        122 -> 219
        123 -> 38
        124 -> 117
        125 -> 123
        126 -> 172
        127 -> 40
        128 -> 76
        129 -> 71
        130 -> 167
        131 -> 60
        132 -> 66
        133 -> 104
        134 -> 246
        135 -> 41
        136 -> 68
        137 -> 213
        138 -> 147
        139 -> 242
        140 -> 48
        141 -> 12
        142 -> 165
        143 -> 6
        144 -> 178
        145 -> 27
        146 -> 180
        147 -> 2
        148 -> 111
        149 -> 23
        150 -> 221
        151 -> 59
        152 -> 93
        153 -> 126
        154 -> 196
        155 -> 188
        156 -> 159
        157 -> 16
        158 -> 86
        159 -> 183
        160 -> 42
        161 -> 185
        162 -> 57
        163 -> 237
        164 -> 67
        165 -> 193
        166 -> 90
        167 -> 100
        168 -> 230
        169 -> 144
        170 -> 145
        171 -> 25
        172 -> 70
        173 -> 143
        174 -> 157
        175 -> 118
        176 -> 187
        177 -> 214
        178 -> 65
        179 -> 253
        180 -> 105
        181 -> 209
        182 -> 121
        183 -> 107
        184 -> 30
        185 -> 120
        186 -> 190
        187 -> 170
        188 -> 175
        189 -> 199
        190 -> 106
        191 -> 128
        192 -> 179
        193 -> 10
        194 -> 29
        195 -> 155
        196 -> 194
        197 -> 102
        198 -> 210
        199 -> 73
        200 -> 166
        201 -> 225
        202 -> 131
        203 -> 83
        204 -> 80
        205 -> 51
        206 -> 91
        207 -> 47
        208 -> 152
        209 -> 17
        210 -> 3
        211 -> 249
        212 -> 192
        213 -> 201
        214 -> 44
        215 -> 124
        216 -> 223
        217 -> 61
        218 -> 135
        219 -> 239
        220 -> 33
        221 -> 82
        222 -> 8
        223 -> 204
        224 -> 151
        225 -> 153
        226 -> 248
        227 -> 236
        228 -> 200
        229 -> 49
        230 -> 146
        231 -> 20
        232 -> 136
        233 -> 247
        234 -> 173
        235 -> 11
        236 -> 211
        237 -> 134
        238 -> 218
        239 -> 141
        240 -> 14
        241 -> 112
        242 -> 189
        243 -> 158
        244 -> 215
        245 -> 156
        246 -> 138
        247 -> 217
        248 -> 254
        249 -> 139
        250 -> 142
        251 -> 228
        252 -> 122
        253 -> 52
        254 -> 130
        else -> 232
      }
      // The two starting keys come from cipherKey xor callerKey: the low byte for even positions
      // and the next byte for odd ones, each reduced by shift modulo 256. For example, a low byte
      // of 16 with a shift of 34 gives 16 - 34 = -18, which becomes 238.
      val mixed = cipherKey xor callerKey
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each character is xored with its lane key. That key is then rotated right by 3 within 8
      // bits and xored with the decoded character, so each output depends on the earlier
      // characters in the same lane.
      for (index1 in chars.indices) {
        if (index1 % 2 == 0) {
          chars[index1] = (chars[index1].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index1].code) and 0xff
        } else {
          chars[index1] = (chars[index1].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index1].code) and 0xff
        }
      }
      // Interning makes repeated decodes of the same text share one String.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  /**
   * Links cell 0 on first use and then calls its target with both longs, returning the int the
   * target yields. A failed link is cached too, so later calls rethrow the same LinkageError from
   * get instead of retrying.
   */
  private fun flagSite(p0: Long, p1: Long): Int {
    val linked = CallSiteLinkage.cells.get(0) ?: try {
      CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagSiteType()), null)
    } catch (ex: LinkageError) {
      CallSiteLinkage.keep(0, null, ex)
    }
    try {
      // invokeExact needs exactly the (long, long)int type, which site checks against flagSiteType
      // before the site is cached.
      return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
    } catch (ex: Throwable) {
      // pass rethrows whatever the target threw, checked or not, unchanged.
      throw CallSiteLinkage.pass(ex)
    }
  }

  /**
   * Cell 1 caches the BootstrapHost static method handle that every call site shares. Reflective
   * lookup failures are converted to a LinkageError by failure before being cached.
   */
  private fun bootstrapHandle(): MethodHandle {
    val linked = CallSiteLinkage.cells.get(1) ?: try {
      CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "", bootstrapDescriptor()), null)
    } catch (ex: ReflectiveOperationException) {
      CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex))
    } catch (ex: LinkageError) {
      CallSiteLinkage.keep(1, null, ex)
    }
    return linked.get() as MethodHandle
  }

  /**
   * The parameters are a lookup, a name and a MethodType, which is the order in which site passes
   * its arguments to the bootstrap handle.
   */
  private fun bootstrapDescriptor(): MethodType {
    return MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  }

  private fun flagSiteType(): MethodType {
    return MethodType.methodType(Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
  }

  private fun exceptionSiteType(): MethodType {
    return MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
  }

  /**
   * Unlike flagSite, the cell is a parameter, so each throw position in invoke (cells 3, 4 and 5)
   * links and caches its own call site.
   */
  private fun exceptionSite(cell: Int, p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinkage.cells.get(cell) ?: try {
      CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (ex: LinkageError) {
      CallSiteLinkage.keep(cell, null, ex)
    }
    try {
      // The target receives the caught exception as Any and returns the RuntimeException that
      // invoke throws.
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (ex: Throwable) {
      throw CallSiteLinkage.pass(ex)
    }
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking. get throws the stored
   * error, so a failed link fails the same way on every use.
   */
  private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
      val failure = error
      if (failure != null) {
        throw failure
      }
      return value
    }

    companion object {
      /**
       * Eighteen cells indexed by call position; the code here uses cells 0, 1, 3, 4 and 5.
       */
      val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray<CallSiteLinkage?>(18)

      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        // compareAndSet keeps the first result stored for a cell, so concurrent linkers all return
        // that first result even when their own attempt differed.
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * Invokes the bootstrap with the lookup, name and type. A result that is not a CallSite, or
       * whose target type differs from the requested type, is rejected. Any non-Error throwable,
       * including those two rejections, is wrapped in BootstrapMethodError.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made: Any? = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (ex: Error) {
          throw ex
        } catch (x: Throwable) {
          throw BootstrapMethodError(x)
        }
      }

      /**
       * Maps a reflective failure onto the matching LinkageError subtype; for example,
       * NoSuchMethodException becomes NoSuchMethodError. A cause that is already a LinkageError is
       * returned as is, and other exception types become IncompatibleClassChangeError.
       */
      fun failure(ex: ReflectiveOperationException): LinkageError {
        if (ex.cause is LinkageError) {
          return ex.cause as LinkageError
        }
        var err: LinkageError = IncompatibleClassChangeError(ex.message)
        if (ex is IllegalAccessException) {
          err = IllegalAccessError(ex.message)
        }
        if (ex is NoSuchMethodException) {
          err = NoSuchMethodError(ex.message)
        }
        if (ex is NoSuchFieldException) {
          err = NoSuchFieldError(ex.message)
        }
        // The new error's cause is the original cause when there is one, and the exception itself
        // otherwise.
        err.initCause(if (ex.cause == null) ex else ex.cause)
        return err
      }

      /**
       * Declared to return RuntimeException so that callers can write throw pass(ex), but it
       * always throws ex itself.
       */
      fun pass(ex: Throwable): RuntimeException {
        throw ex
      }
    }
  }

  companion object {
    private val encodedStrings: Array<String?>

    private val decodedStrings: Array<String?>

    /**
     * Splits the packed text into length-prefixed segments. The first length is fixed, and each
     * later length is the code of the character just before its segment.
     */
    init {
      val id = ""
      val idLength = id.length
      val result = arrayOfNulls<String>(2)
      var rowIndex = 0
      var segIndex = -1
      var firstSegmentByte = '\u0011'
      while (true) {
        segIndex++
        val chars = id.substring(segIndex, segIndex + firstSegmentByte.code).toCharArray()
        var i = 0
        // Segments of at most one char are xored before the length check.
        var pending = chars.size <= 1
        while (true) {
          if (pending) {
            val rolledCipher = when (i % 7) {
              0 -> 109
              1 -> 9
              2 -> 56
              3 -> 79
              4 -> 14
              5 -> 109
              else -> 124
            }
            // Position i uses the key at i mod 7, so positions 0 and 7 both xor with 27 xor 109.
            chars[i] = (chars[i].code xor (27 xor rolledCipher)).toChar()
            i++
          }
          if (chars.size <= i) {
            break
          }
          pending = true
        }
        // Each segment fills the next row of result, which has two rows to match decodedStrings.
        result[rowIndex++] = String(chars).intern()
        // segIndex then points at the next length character, and parsing stops once it reaches the
        // end of the text.
        segIndex += firstSegmentByte.code
        if (segIndex < idLength) {
          firstSegmentByte = id[segIndex]
        } else {
          break
        }
      }
      encodedStrings = result
      // decodedStrings starts empty and is filled on demand by decodeString.
      decodedStrings = arrayOfNulls<String?>(2)
    }
  }
}
