/*
 * Takes apart a Swing dialog panel: two extension functions read the center and south children of
 * a BorderLayout container, and a recursive walk collects button models from a panel tree. Each of
 * the three first asks a lazily linked call site for a key string. A null key takes the normal
 * layout path, and a non-null key skips the lookup or narrows the walk. Each call site is linked
 * once through a shared bootstrap handle, and its outcome, success or LinkageError, is cached in a
 * fixed 20-cell array. Any RuntimeException in a step goes to a per-step linked target that builds
 * the exception actually thrown, and a small string table decoded on first use supplies the layout
 * constraint names.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.DialogWrapperPeerFactory
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.rd.ide.model.BootstrapHost
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.BorderLayout
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/** The dialog peer factory the host uses while it serves guests. */
class BackendDialogWrapperPeerFactory : DialogWrapperPeerFactory()

/**
 * The logger category comes from the factory class, so messages logged through it are grouped
 * under that class name.
 */
val logger: Logger = Logger.getInstance(BackendDialogWrapperPeerFactory::class.java)
/**
 * Returns the child held under the center constraint of this container's BorderLayout. It returns
 * the container itself when the layout is not a BorderLayout, when the linked key is non-null, or
 * when that slot holds nothing that is a JComponent. Callers therefore always get a non-null
 * component.
 */
fun JComponent.extractCenterPane(): JComponent {
  /**
   * The seed is the digest argument to every linked call in this function, and its low 32 bits
   * become the base for extend, so changing it changes which string slot the constraint lookup
   * resolves to.
   */
  val seed = 123221848817186L
  // a non-null key skips the layout lookup
  val flowKey = centerPaneKey(-536100671354822288L, seed)
  /**
   * If reading the layout throws, the exception goes to centerRethrow1. The RuntimeException that
   * comes back is thrown, caught again and handed to centerRethrow2, so the caller sees the second
   * target's result, not the original exception.
   */
  val borderLayout = try {
    if (flowKey == null) layout as? BorderLayout else null
  } catch (e: RuntimeException) {
    try {
      throw centerRethrow1(e, -486122781222003475L, seed)
    } catch (e1: RuntimeException) {
      throw centerRethrow2(e1, -486122781222003475L, seed)
    }
  }
  val centerLayout = try {
    // The elvis return hands back the container when no BorderLayout was kept. This also covers
    // the non-null key case, because borderLayout was set to null there.
    borderLayout ?: return this
  } catch (e: RuntimeException) {
    throw centerRethrow3(e, -486122781222003475L, seed)
  }
  val centerComp = try {
    if (flowKey == null) {
      // The constraint name comes from extend with this function's seed. getLayoutComponent
      // returns the child added under that constraint, and a child that is not a JComponent is
      // treated like an empty slot.
      centerLayout.getLayoutComponent(this, extend(-762916500, -762911908, seed.toInt())) as? JComponent
    } else {
      null
    }
  } catch (e: RuntimeException) {
    // The same two-stage conversion as the layout read, this time through centerRethrow4 and then
    // centerRethrow5.
    try {
      throw centerRethrow4(e, -486122781222003475L, seed)
    } catch (e1: RuntimeException) {
      throw centerRethrow5(e1, -486122781222003475L, seed)
    }
  }
  try {
    // Only a found child replaces the container; otherwise execution reaches the final line and
    // returns this.
    if (centerComp != null) {
      return centerComp
    }
  } catch (e: RuntimeException) {
    throw centerRethrow6(e, -486122781222003475L, seed)
  }
  return this
}

/**
 * Returns the child under the south constraint of this container's BorderLayout, or null when the
 * layout is something else, the linked key is non-null, or the slot is empty or not a JComponent.
 * Unlike extractCenterPane there is no fallback to the container, so callers must handle null.
 */
fun JComponent.extractSouthPane(): JComponent? {
  // This seed is passed as digest to southPaneKey and to every south rethrow target, and truncated
  // to Int as the base for extend.
  val seed = 22356014740640L
  // a non-null key skips the layout lookup
  val flowKey = southPaneKey(3606546587550739442L, seed)
  val borderLayout = try {
    // A failure here passes through southRethrow1 and then southRethrow2, mirroring the center
    // function.
    if (flowKey == null) layout as? BorderLayout else null
  } catch (e: RuntimeException) {
    try {
      throw southRethrow1(e, 3729707968944297583L, seed)
    } catch (e1: RuntimeException) {
      throw southRethrow2(e1, 3729707968944297583L, seed)
    }
  }
  val southLayout = try {
    // Returns null directly when no BorderLayout was kept, including the non-null key case.
    borderLayout ?: return null
  } catch (e: RuntimeException) {
    throw southRethrow3(e, 3729707968944297583L, seed)
  }
  val southComp = try {
    if (flowKey == null) {
      // The constraint string comes from extend with this function's seed. A non-JComponent child
      // at that constraint becomes null, just like an empty slot.
      southLayout.getLayoutComponent(this, extend(709958636, -709980798, seed.toInt())) as? JComponent
    } else {
      null
    }
  } catch (e: RuntimeException) {
    try {
      throw southRethrow4(e, 3729707968944297583L, seed)
    } catch (e1: RuntimeException) {
      throw southRethrow5(e1, 3729707968944297583L, seed)
    }
  }

  // Null here means the slot was empty or held a child that is not a JComponent.
  return southComp
}

/**
 * Walks the children of panel in container order and appends a BeButton model to result for each
 * JButton. It descends depth-first into nested JPanels, so buttons land in result in tree order.
 * result is changed in place and never cleared, which lets callers accumulate into an existing
 * list; an empty panel leaves it untouched.
 */
fun convertButtons(panel: JComponent, result: MutableList<BeButton>, lifetime: Lifetime) {
  val seed = 41054749655130L
  // a non-null key converts only the first component and treats panels as candidates
  val flowKey = buttonsKey(501929260312682248L, seed)
  // Children are visited in the order the container reports them, which fixes the order of entries
  // added to result.
  for (component in panel.components) {
    val isPanel = try {
      try {
        try {
          // A RuntimeException from the recursive call is caught at three levels in turn and
          // passed through buttonsRethrow2, buttonsRethrow3 and buttonsRethrow4, each receiving
          // what the previous one returned. Every nested level does the same, so an exception from
          // a deep panel is transformed again at each ancestor.
          val panelCheck = try {
            component is JPanel
          } catch (e: RuntimeException) {
            throw buttonsRethrow1(e, 520346768010535573L, seed)
          }
          // With a null key a panel is recursed into and skipped by continue, so a JPanel is never
          // converted itself. With a non-null key, panels fall through to the conversion step
          // below.
          if (flowKey == null && panelCheck) {
            convertButtons(component as JComponent, result, lifetime)
            continue
          }
          panelCheck
        } catch (e: RuntimeException) {
          throw buttonsRethrow2(e, 520346768010535573L, seed)
        }
      } catch (e: RuntimeException) {
        throw buttonsRethrow3(e, 520346768010535573L, seed)
      }
    } catch (e: RuntimeException) {
      throw buttonsRethrow4(e, 520346768010535573L, seed)
    }
    // With a non-null key the panel test also serves as the button test, so only a JPanel is
    // converted and a JButton is ignored in that mode.
    val isButton = if (flowKey != null) {
      isPanel
    } else {
      try {
        component is JButton
      } catch (e: RuntimeException) {
        // This shares cell 18 with the outermost catch above, so both failure paths use the same
        // linked target.
        throw buttonsRethrow4(e, 520346768010535573L, seed)
      }
    }
    if (isButton) {
      val converted = try {
        // toBeModel receives the walk's lifetime. A result that is null or not a BeButton is
        // dropped without failing the walk.
        component.toBeModel(lifetime = lifetime) as? BeButton
      } catch (e: RuntimeException) {
        throw buttonsRethrow5(e, 520346768010535573L, seed)
      }
      converted?.let { button -> result.add(button) }
    }
    // A non-null key limits the loop to the first child, whether or not that child was converted.
    if (flowKey != null) {
      break
    }
  }
}

// Cached outcome of linking one call site: either the linked value or the error it failed with.
private class BootstrapLinkage(
  private val value: Any?,
  private val error: LinkageError?,
) {
  companion object {
    /**
     * Twenty slots, one per linked site: 0 is the center key, 1 the bootstrap handle, 2–7 the
     * center rethrows, 8 the south key, 9–13 the south rethrows, 14 the buttons key and 15–19 the
     * buttons rethrows. A new site needs its own index and a larger array; reusing an index
     * returns the other site's cached outcome.
     */
    val cells = AtomicReferenceArray<BootstrapLinkage?>(20)

    /**
     * compareAndSet installs only into an empty cell, and the cell is then read back. When two
     * threads link the same site at once, both return the first stored outcome and the later one
     * is discarded; the !! holds because the cell is filled either way.
     */
    fun keep(index: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
      cells.compareAndSet(index, null, BootstrapLinkage(value, error))
      return cells[index]!!
    }

    /**
     * Calls the bootstrap with lookup, name and type, and accepts the result only if it is a
     * CallSite whose target type equals the MethodType at arguments[2]. Errors pass through
     * unchanged, and any other throwable, including the two check failures thrown here, is wrapped
     * in BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any? ): Any? =
      try {
        val result = bootstrap.invokeWithArguments(*arguments)
        val site = result as? CallSite ?: throw ClassCastException()
        if (site.target.type() != arguments[2]) throw WrongMethodTypeException()
        site
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        throw BootstrapMethodError(throwable)
      }

    /**
     * Rejects a bootstrap with fewer than two parameters or whose first parameter is not Lookup.
     * It then treats arguments[2] as a Class and passes the bootstrap result through an identity
     * handle of that type, so a result of the wrong type fails and ends up wrapped in
     * BootstrapMethodError.
     */
    fun constant(bootstrap: MethodHandle, vararg arguments: Any? ): Any? =
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        val type = arguments[2] as Class<*>
        MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        throw BootstrapMethodError(throwable)
      }

    /**
     * Turns a reflective lookup failure into a LinkageError. An existing LinkageError cause is
     * returned as is. Otherwise access, missing-method and missing-field failures map to their
     * Error counterparts, and anything else maps to IncompatibleClassChangeError.
     */
    fun failure(cause: ReflectiveOperationException): LinkageError {
      val nestedError = cause.cause
      if (nestedError is LinkageError) return nestedError

      val wrapped = when (cause) {
        is IllegalAccessException -> IllegalAccessError(cause.message)
        is NoSuchMethodException -> NoSuchMethodError(cause.message)
        is NoSuchFieldException -> NoSuchFieldError(cause.message)
        else -> IncompatibleClassChangeError(cause.message)
      }
      return wrapped.apply {
        // The underlying cause is preferred as the chained cause, falling back to the reflective
        // exception itself, so the new error always carries a cause.
        initCause(cause.cause ?: cause)
      }
    }

    /**
     * Never returns: it throws its argument, so callers can write throw pass(e) and the original
     * throwable propagates unchanged instead of being wrapped.
     */
    fun pass(throwable: Throwable): RuntimeException = throw throwable
  }

  /**
   * A cached error is rethrown on every call, so a site that failed to link fails the same way
   * each time without another link attempt.
   */
  fun get(): Any? = if (error != null) throw error else value
}

/**
 * The cache filled by extend, with one entry per slot of encodedStrings; both arrays must keep the
 * same size for slot indexes to line up.
 */
private val decodedStrings = arrayOfNulls<String>(8)

// Each record is a length character followed by that many masked characters.
private val encodedStrings = run {
  // Produces the table across two blocks. index advances once per record, so the records in both
  // blocks together must number at most eight, beyond which the table write throws.
  val table = arrayOfNulls<String>(8)
  var index = 0
  var encoded = ""
  var encodedLength = encoded.length
  // The first record's length comes from this constant rather than from the text. Each later
  // length is read from the character after the previous record.
  var offset = '\u0017'.code
  var tableIndex = -1
  var keyCount = 72
  var lastBlock = false
  while (true) {
    // Steps over the length character so the substring starts at the first masked character.
    tableIndex++
    val chars = encoded.substring(tableIndex, tableIndex + offset).toCharArray()
    var position = 0
    do {
      // Each character is XORed with keyCount combined with one of seven step values that cycle by
      // position. For example, position 8 uses step 37, and with keyCount 72 the mask is 72 xor 37
      // = 109.
      val keyStep = when (position % 7) {
        0 -> 88
        1 -> 37
        2 -> 10
        3 -> 63
        4 -> 126
        5 -> 80
        else -> 112
      }
      chars[position] = (chars[position].code xor (keyCount xor keyStep)).toChar()
      position++
    } while (position < chars.size)
    // Interning makes equal strings from the table share one instance.
    table[index] = String(chars).intern()
    index++
    tableIndex += offset
    // If characters remain, the one at tableIndex is the next record's length and the loop stays
    // in the same block.
    if (tableIndex < encodedLength) {
      offset = encoded[tableIndex].code
      continue
    }
    // lastBlock ensures exactly two blocks: the first exhaustion switches to the second block's
    // text and key, and the second ends the loop.
    if (lastBlock) {
      break
    }

    encoded = ""
    encodedLength = encoded.length
    offset = '\b'.code
    tableIndex = -1
    // The second block has its own key and initial length, so a record cannot be moved between
    // blocks without masking it again.
    keyCount = 89
    lastBlock = true
  }
  table
}

// Decodes the string selected by index and base once and caches it.
private fun extend(index: Int, width: Int, base: Int): String {
  // The slot is index xor base xor 0x2f4f, kept to 16 bits; for example, index 0x2f4f with base 0
  // gives slot 0. Both arrays hold eight entries, so callers must pick index and base so the slot
  // lands in 0–7.
  val slot = (index xor base xor 0x2f4f) and 0xffff
  // Work happens only on a cache miss. Later calls with the same slot return the stored string
  // whatever width they pass, because width affects only the first run.
  if (decodedStrings[slot] == null) {
    val encrypted = encodedStrings[slot]!!.toCharArray()
    val scale: Int
    // The low byte of the first masked character selects a subtraction amount from this table.
    // Bytes 0–254 have listed values, and 255 reaches the else branch.
    when (encrypted.get(0).code and 255) {
      0 -> {
        scale = 198
      }
      1 -> {
        scale = 2
      }
      2 -> {
        scale = 202
      }
      3 -> {
        scale = 212
      }
      4 -> {
        scale = 241
      }
      5 -> {
        scale = 37
      }
      6 -> {
        scale = 84
      }
      7 -> {
        scale = 143
      }
      8 -> {
        scale = 180
      }
      9 -> {
        scale = 44
      }
      10 -> {
        scale = 101
      }
      11 -> {
        scale = 244
      }
      12 -> {
        scale = 10
      }
      13 -> {
        scale = 209
      }
      14 -> {
        scale = 254
      }
      15 -> {
        scale = 107
      }
      16 -> {
        scale = 110
      }
      17 -> {
        scale = 65
      }
      18 -> {
        scale = 108
      }
      19 -> {
        scale = 235
      }
      20 -> {
        scale = 23
      }
      21 -> {
        scale = 61
      }
      22 -> {
        scale = 129
      }
      23 -> {
        scale = 96
      }
      24 -> {
        scale = 197
      }
      25 -> {
        scale = 153
      }
      26 -> {
        scale = 72
      }
      27 -> {
        scale = 147
      }
      28 -> {
        scale = 199
      }
      29 -> {
        scale = 155
      }
      30 -> {
        scale = 39
      }
      31 -> {
        scale = 128
      }
      32 -> {
        scale = 169
      }
      33 -> {
        scale = 3
      }
      34 -> {
        scale = 57
      }
      35 -> {
        scale = 98
      }
      36 -> {
        scale = 236
      }
      37 -> {
        scale = 46
      }
      38 -> {
        scale = 210
      }
      39 -> {
        scale = 80
      }
      40 -> {
        scale = 75
      }
      41 -> {
        scale = 168
      }
      42 -> {
        scale = 113
      }
      43 -> {
        scale = 64
      }
      44 -> {
        scale = 178
      }
      45 -> {
        scale = 76
      }
      46 -> {
        scale = 154
      }
      47 -> {
        scale = 86
      }
      48 -> {
        scale = 49
      }
      49 -> {
        scale = 69
      }
      50 -> {
        scale = 32
      }
      51 -> {
        scale = 227
      }
      52 -> {
        scale = 176
      }
      53 -> {
        scale = 59
      }
      54 -> {
        scale = 149
      }
      55 -> {
        scale = 127
      }
      56 -> {
        scale = 150
      }
      57 -> {
        scale = 109
      }
      58 -> {
        scale = 167
      }
      59 -> {
        scale = 246
      }
      60 -> {
        scale = 55
      }
      61 -> {
        scale = 237
      }
      62 -> {
        scale = 238
      }
      63 -> {
        scale = 62
      }
      64 -> {
        scale = 19
      }
      65 -> {
        scale = 4
      }
      66 -> {
        scale = 200
      }
      67 -> {
        scale = 175
      }
      68 -> {
        scale = 126
      }
      69 -> {
        scale = 221
      }
      70 -> {
        scale = 82
      }
      71 -> {
        scale = 63
      }
      72 -> {
        scale = 133
      }
      73 -> {
        scale = 7
      }
      74 -> {
        scale = 51
      }
      75 -> {
        scale = 70
      }
      76 -> {
        scale = 12
      }
      77 -> {
        scale = 54
      }
      78 -> {
        scale = 141
      }
      79 -> {
        scale = 248
      }
      80 -> {
        scale = 26
      }
      81 -> {
        scale = 99
      }
      82 -> {
        scale = 188
      }
      83 -> {
        scale = 164
      }
      84 -> {
        scale = 74
      }
      85 -> {
        scale = 88
      }
      86 -> {
        scale = 251
      }
      87 -> {
        scale = 125
      }
      88 -> {
        scale = 115
      }
      89 -> {
        scale = 201
      }
      90 -> {
        scale = 120
      }
      91 -> {
        scale = 14
      }
      92 -> {
        scale = 105
      }
      93 -> {
        scale = 6
      }
      94 -> {
        scale = 8
      }
      95 -> {
        scale = 45
      }
      96 -> {
        scale = 78
      }
      97 -> {
        scale = 182
      }
      98 -> {
        scale = 220
      }
      99 -> {
        scale = 158
      }
      100 -> {
        scale = 48
      }
      101 -> {
        scale = 95
      }
      102 -> {
        scale = 135
      }
      103 -> {
        scale = 103
      }
      104 -> {
        scale = 250
      }
      105 -> {
        scale = 31
      }
      106 -> {
        scale = 151
      }
      107 -> {
        scale = 68
      }
      108 -> {
        scale = 16
      }
      109 -> {
        scale = 177
      }
      110 -> {
        scale = 193
      }
      111 -> {
        scale = 218
      }
      112 -> {
        scale = 228
      }
      113 -> {
        scale = 208
      }
      114 -> {
        scale = 33
      }
      115 -> {
        scale = 229
      }
      116 -> {
        scale = 5
      }
      117 -> {
        scale = 139
      }
      118 -> {
        scale = 226
      }
      119 -> {
        scale = 156
      }
      120 -> {
        scale = 252
      }
      121 -> {
        scale = 47
      }
      122 -> {
        scale = 204
      }
      123 -> {
        scale = 92
      }
      124 -> {
        scale = 94
      }
      125 -> {
        scale = 159
      }
      126 -> {
        scale = 140
      }
      127 -> {
        scale = 253
      }
      128 -> {
        scale = 184
      }
      129 -> {
        scale = 196
      }
      130 -> {
        scale = 157
      }
      131 -> {
        scale = 239
      }
      132 -> {
        scale = 34
      }
      133 -> {
        scale = 15
      }
      134 -> {
        scale = 132
      }
      135 -> {
        scale = 134
      }
      136 -> {
        scale = 211
      }
      137 -> {
        scale = 104
      }
      138 -> {
        scale = 77
      }
      139 -> {
        scale = 174
      }
      140 -> {
        scale = 163
      }
      141 -> {
        scale = 25
      }
      142 -> {
        scale = 9
      }
      143 -> {
        scale = 148
      }
      144 -> {
        scale = 112
      }
      145 -> {
        scale = 219
      }
      146 -> {
        scale = 191
      }
      147 -> {
        scale = 52
      }
      148 -> {
        scale = 165
      }
      149 -> {
        scale = 172
      }
      150 -> {
        scale = 161
      }
      151 -> {
        scale = 225
      }
      152 -> {
        scale = 83
      }
      153 -> {
        scale = 206
      }
      154 -> {
        scale = 89
      }
      155 -> {
        scale = 255
      }
      156 -> {
        scale = 73
      }
      157 -> {
        scale = 136
      }
      158 -> {
        scale = 35
      }
      159 -> {
        scale = 213
      }
      160 -> {
        scale = 106
      }
      161 -> {
        scale = 42
      }
      162 -> {
        scale = 36
      }
      163 -> {
        scale = 233
      }
      164 -> {
        scale = 60
      }
      165 -> {
        scale = 27
      }
      166 -> {
        scale = 85
      }
      167 -> {
        scale = 144
      }
      168 -> {
        scale = 192
      }
      169 -> {
        scale = 66
      }
      170 -> {
        scale = 118
      }
      171 -> {
        scale = 247
      }
      172 -> {
        scale = 243
      }
      173 -> {
        scale = 56
      }
      174 -> {
        scale = 119
      }
      175 -> {
        scale = 43
      }
      176 -> {
        scale = 41
      }
      177 -> {
        scale = 122
      }
      178 -> {
        scale = 13
      }
      179 -> {
        scale = 231
      }
      180 -> {
        scale = 87
      }
      181 -> {
        scale = 234
      }
      182 -> {
        scale = 38
      }
      183 -> {
        scale = 111
      }
      184 -> {
        scale = 123
      }
      185 -> {
        scale = 1
      }
      186 -> {
        scale = 30
      }
      187 -> {
        scale = 121
      }
      188 -> {
        scale = 170
      }
      189 -> {
        scale = 124
      }
      190 -> {
        scale = 50
      }
      191 -> {
        scale = 240
      }
      192 -> {
        scale = 117
      }
      193 -> {
        scale = 97
      }
      194 -> {
        scale = 145
      }
      195 -> {
        scale = 29
      }
      196 -> {
        scale = 223
      }
      197 -> {
        scale = 189
      }
      198 -> {
        scale = 187
      }
      199 -> {
        scale = 232
      }
      200 -> {
        scale = 71
      }
      201 -> {
        scale = 22
      }
      202 -> {
        scale = 195
      }
      203 -> {
        scale = 102
      }
      204 -> {
        scale = 21
      }
      205 -> {
        scale = 91
      }
      206 -> {
        scale = 166
      }
      207 -> {
        scale = 116
      }
      208 -> {
        scale = 93
      }
      209 -> {
        scale = 130
      }
      210 -> {
        scale = 245
      }
      211 -> {
        scale = 194
      }
      212 -> {
        scale = 81
      }
      213 -> {
        scale = 11
      }
      214 -> {
        scale = 17
      }
      215 -> {
        scale = 249
      }
      216 -> {
        scale = 24
      }
      217 -> {
        scale = 185
      }
      218 -> {
        scale = 171
      }
      219 -> {
        scale = 224
      }
      220 -> {
        scale = 18
      }
      221 -> {
        scale = 137
      }
      222 -> {
        scale = 67
      }
      223 -> {
        scale = 152
      }
      224 -> {
        scale = 146
      }
      225 -> {
        scale = 207
      }
      226 -> {
        scale = 20
      }
      227 -> {
        scale = 222
      }
      228 -> {
        scale = 186
      }
      229 -> {
        scale = 242
      }
      230 -> {
        scale = 0
      }
      231 -> {
        scale = 28
      }
      232 -> {
        scale = 40
      }
      233 -> {
        scale = 53
      }
      234 -> {
        scale = 114
      }
      235 -> {
        scale = 190
      }
      236 -> {
        scale = 183
      }
      237 -> {
        scale = 142
      }
      238 -> {
        scale = 214
      }
      239 -> {
        scale = 131
      }
      240 -> {
        scale = 138
      }
      241 -> {
        scale = 181
      }
      242 -> {
        scale = 162
      }
      243 -> {
        scale = 216
      }
      244 -> {
        scale = 179
      }
      245 -> {
        scale = 203
      }
      246 -> {
        scale = 230
      }
      247 -> {
        scale = 90
      }
      248 -> {
        scale = 58
      }
      249 -> {
        scale = 160
      }
      250 -> {
        scale = 217
      }
      251 -> {
        scale = 100
      }
      252 -> {
        scale = 173
      }
      253 -> {
        scale = 205
      }
      254 -> {
        scale = 215
      }
      else -> {
        scale = 79
      }
    }

    // width xor base supplies two 8-bit seeds, its low byte and its second byte, each reduced by
    // scale modulo 256. For example, difference 0x1234 with scale 64 gives 52 − 64 + 256 = 244 for
    // the low key and 18 − 64 + 256 = 210 for the high key.
    val difference = width xor base
    var differenceMin = (difference and 255) - scale
    if (differenceMin < 0) {
      differenceMin += 256
    }
    // Masking to 16 bits before ushr 8 keeps only the second byte, so bits above 16 in width xor
    // base have no effect.
    var differenceHigh = ((difference and 65535) ushr 8) - scale
    if (differenceHigh < 0) {
      differenceHigh += 256
    }

    // Even positions use the low-byte key and odd positions the high-byte key. Each key is updated
    // from the character just produced, so the text must be processed from its start; one
    // character cannot be recovered on its own.
    for (position in encrypted.indices) {
      if (position % 2 == 0) {
        encrypted[position] = (encrypted[position].code xor differenceMin).toChar()
        // The update rotates the 8-bit key right by 3 and XORs in the new character. For example,
        // key 1 rotates to 32, and with a produced character of code 65 it becomes 32 xor 65 = 97.
        differenceMin = (((differenceMin ushr 3) or (differenceMin shl 5)) xor encrypted[position].code) and 255
      }
      else {
        encrypted[position] = (encrypted[position].code xor differenceHigh).toChar()
        differenceHigh = (((differenceHigh ushr 3) or (differenceHigh shl 5)) xor encrypted[position].code) and 255
      }
    }

    // The first character chose scale but is transformed along with the rest, so it stays part of
    // the stored string.
    decodedStrings[slot] = String(encrypted).intern()
  }

  return decodedStrings[slot]!!
}

/**
 * Finds the bootstrap handle once and caches it in cell 1. Every site-linking function calls this
 * first, so a failure cached here reaches each site as a LinkageError, which that site then caches
 * in its own cell.
 */
private fun bootstrapHandle(): MethodHandle {
  var cell = BootstrapLinkage.cells[1]
  if (cell == null) {
    cell = try {
      // The handle is looked up with bootstrapType as its exact type. A
      // ReflectiveOperationException is mapped through failure before caching, so callers only
      // ever see LinkageError.
      BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error))
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(1, null, error)
    }
  }
  // A cached failure is rethrown here on every call.
  return cell.get() as MethodHandle
}

/**
 * The standard invokedynamic bootstrap shape: lookup, name and call type in, CallSite out.
 */
private fun bootstrapType(): MethodType {
  val arguments = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  return MethodType.methodType(CallSite::class.java, arguments)
}

/**
 * The target shape for the key sites: two longs in, a possibly null String out. site rejects a
 * linked target of any other type.
 */
private fun stringKeyType(): MethodType {
  val arguments = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
  return MethodType.methodType(String::class.java, arguments)
}

/**
 * The target shape for the rethrow sites: an arbitrary token and two longs in, a RuntimeException
 * out.
 */
private fun failureType(): MethodType {
  val arguments = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
  return MethodType.methodType(RuntimeException::class.java, arguments)
}

/**
 * Links cell 0 on first use and then invokes its target with code and digest. invokeExact needs
 * the call's static types, set by the long parameters and the String? cast, to match stringKeyType
 * exactly, or it throws WrongMethodTypeException.
 */
private fun centerPaneKey(code: Long, digest: Long): String? {
  var cell = BootstrapLinkage.cells[0]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringKeyType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(0, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(code, digest) as String?
  } catch (error: Throwable) {
    // Whatever the target throws leaves unchanged through pass.
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Links cell 2 and returns the RuntimeException the target builds from the caught token. Callers
 * throw the returned value, so the target decides what the caller of extractCenterPane sees.
 */
private fun centerRethrow1(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[2]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(2, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 3; it receives the exception centerRethrow1 produced, after that exception has been thrown
 * and caught.
 */
private fun centerRethrow2(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[3]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(3, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 4; used when the elvis step in extractCenterPane fails.
 */
private fun centerRethrow3(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[4]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(4, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 5; the first stage for a failed center-slot lookup.
 */
private fun centerRethrow4(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[5]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(5, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 6; the second stage after centerRethrow4.
 */
private fun centerRethrow5(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[6]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(6, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(6, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 7; covers the final non-null check before returning the found child.
 */
private fun centerRethrow6(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[7]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(7, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(7, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 8; the key for extractSouthPane, with the same contract as centerPaneKey.
 */
private fun southPaneKey(code: Long, digest: Long): String? {
  var cell = BootstrapLinkage.cells[8]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(8, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringKeyType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(8, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(code, digest) as String?
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 9; the first stage for a failed layout read in extractSouthPane.
 */
private fun southRethrow1(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[9]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(9, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(9, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 10; the second stage after southRethrow1.
 */
private fun southRethrow2(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[10]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(10, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(10, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 11; used when the elvis step in extractSouthPane fails.
 */
private fun southRethrow3(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[11]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(11, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(11, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 12; the first stage for a failed south-slot lookup.
 */
private fun southRethrow4(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[12]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(12, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(12, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 13; the second stage after southRethrow4.
 */
private fun southRethrow5(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[13]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(13, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(13, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 14; the key that switches convertButtons between the full walk and the first-child mode.
 */
private fun buttonsKey(code: Long, digest: Long): String? {
  var cell = BootstrapLinkage.cells[14]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(14, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringKeyType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(14, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(code, digest) as String?
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 15; handles a failed panel type test.
 */
private fun buttonsRethrow1(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[15]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(15, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(15, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 16; the first handler for anything escaping the panel step, including the recursive call.
 */
private fun buttonsRethrow2(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[16]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(16, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(16, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 17; the middle handler, receiving what buttonsRethrow2 produced.
 */
private fun buttonsRethrow3(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[17]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(17, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(17, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 18; the outermost panel-step handler, also used for a failed JButton test.
 */
private fun buttonsRethrow4(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[18]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(18, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(18, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Cell 19; handles a failure inside toBeModel.
 */
private fun buttonsRethrow5(token: Any?, code: Long, digest: Long): RuntimeException {
  var cell = BootstrapLinkage.cells[19]
  if (cell == null) {
    cell = try {
      BootstrapLinkage.keep(19, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
    } catch (error: LinkageError) {
      BootstrapLinkage.keep(19, null, error)
    }
  }
  try {
    return (cell.get() as CallSite)
      .target
      .invokeExact(token, code, digest) as RuntimeException
  } catch (error: Throwable) {
    throw BootstrapLinkage.pass(error)
  }
}

/**
 * Returns the same exception object it was given, with no wrapping.
 */
private fun passThrough(error: RuntimeException): RuntimeException {
  return error
}
