/*
 * Converts a NewItemSimplePopupPanel into a backend UI model control. It walks the panel's
 * descendants, converts each one and takes the first text box and the first tree grid it finds. It
 * then wires Enter, move-up and move-down shortcuts and per-line signals to handlers, and returns
 * the text box and grid stacked, either one alone, or a label. A boolean read from a lazily linked
 * call site steers several of these choices, and most steps run inside guarded, which routes
 * runtime failures to other linked sites. Sites are linked once through a static bootstrap on
 * BootstrapHost and cached, together with any linkage failure, in a shared fixed-size array. The
 * label text comes from a string table that the companion builds at class initialization and
 * decodes on first use.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ide.model.BootstrapHost
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.util.stringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * RdConverter for NewItemSimplePopupPanel that keeps no instance state; the switch, the string
 * tables and the linked call sites live in companions shared by every instance.
 */
public class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {

    /**
     * Builds the result in one pass: collect converted descendants, style the text box, decide the
     * layout from flowFlag and the grid's root children, then attach shortcuts only when both a
     * text box wrapper and a usable grid exist.
     */
    override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // The same seed goes to every guarded call, and its low 32 bits (seed.toInt()) are the
        // seed argument of decodeString.
        val seed = 105092713426699L
        // Comes from the call site in cell 2. When it is false, no text box wrapper is made, so no
        // shortcut is wired, and the grid's children are read without any checks.
        val flowFlag = checkFlag(3002955512985424205L, seed)
        val sequence = TreeTraverse.descendantsDfs(component, componentsFilter)
            .map { convertComponents(trackOptions, lifetime, it) }
            .flatten()

        // Takes the first BeTextBox in depth-first order; it is null if no descendant converts to
        // one.
        val textBox = sequence.filterIsInstance<BeTextBox>().firstOrNull()
        // Nesting means a failure inside the inner block is first turned into an exception by cell
        // 3, and that exception is then caught and passed to cell 4.
        val validationStyle = guarded(4, seed) { guarded(3, seed) { textBox?.validationStyle } }
        // The border style is set only when a text box was found; otherwise the safe call skips
        // it.
        guarded(4, seed) { validationStyle?.set(ValidationStyle.InnerBorder) }
        val grid = sequence.filterIsInstance<BeTreeGrid>().firstOrNull()

        // Null here turns off every shortcut below: the Enter listener is skipped by the safe call
        // and the method returns before the arrow keys are wired.
        val textBoxControl = if (flowFlag && textBox != null) BeBehaviorControl(textBox) else null

        // The safe call on the guarded result means the listener is built but never added when
        // textBoxControl is null.
        guarded(6, seed) { textBoxControl?.behavior }?.add(BeShortcutListener(CommonShortcuts.ENTER.stringPresentation, true).apply {
            // The subscription is bound to the converter's lifetime, so it ends when that lifetime
            // terminates.
            reaction.advise(lifetime) { onEnter(lifetime, component) }
        })

        // Without the flag the grid is checked neither for null nor for having no rows
        val rootChildren: Collection<*>? = if (flowFlag && grid == null) null else guarded(9, seed) {
            // Only reachable with a null grid when flowFlag is false; the !! then throws
            // NullPointerException, which passes through cells 8 and 9.
            val firstChildren = guarded(8, seed) { grid!!.fakeRoot.children }
            when {
                // With the flag off, the children collection is used as is, even when it is empty.
                !flowFlag -> firstChildren
                // With the flag on, an empty root maps to null so the fallback below is taken.
                guarded(8, seed) { firstChildren.isEmpty() } -> null
                else -> grid!!.fakeRoot.children
            }
        }
        // Falls back when there is no grid, no usable children, or exactly one root child. For
        // example, a grid with one root child plus a text box returns only the text box wrapper;
        // the size check passes through cells 14, 15 and 16 on failure.
        if (grid == null || rootChildren == null || guarded(16, seed) { guarded(15, seed) { guarded(14, seed) { rootChildren.size == 1 } } }) {
            // With no text box wrapper, a label is shown whose text is read from the companion's
            // string table.
            return textBoxControl ?: label(decodeString(-841338330 - -1712, -841338330 - -18995, seed.toInt()))
        }

        // Reached only when flowFlag is false or no text box was found, so the grid is shown
        // without any keyboard wiring.
        if (textBoxControl == null) {
            return grid
        }

        // Takes a snapshot of the grid's line controls; lines that appear later are not seen by
        // the arrow or signal handlers.
        val gridLines = grid.descendantsOfType(BeTreeGridLine::class.java).toList()

        // Up and down shortcuts are attached to the text box, so the user moves through grid lines
        // while focus stays in the field; both handlers get the same list snapshot.
        textBoxControl.behavior.add(BeShortcutListener(CommonShortcuts.getMoveUp().stringPresentation).apply {
            reaction.advise(lifetime) { onMoveUp(lifetime, gridLines) }
        })

        textBoxControl.behavior.add(BeShortcutListener(CommonShortcuts.getMoveDown().stringPresentation).apply {
            reaction.advise(lifetime) { onMoveDown(lifetime, gridLines) }
        })

        // Subscribes each line's signal to the same handler; with flowFlag false the loop stops
        // after the first line.
        for (line in gridLines) {
            guarded(12, seed) {
                line.signal.advise(lifetime) { onLineSignal(lifetime, component) }
            }
            if (!flowFlag) break
        }

        // Lays out the text box above the grid in one vertical column.
        return verticalGrid {
            control(textBoxControl)
            control(grid)
        }
    }

    // Hands a runtime failure of the block to the linked exception site of the given cell and throws its result
    private inline fun <T> guarded(cell: Int, seed: Long, block: () -> T): T {
        try {
            return block()
        } catch (e: RuntimeException) {
            // Only RuntimeException is intercepted; Errors and other Throwables pass through
            // untouched. Because the function is inline, the block's body is expanded at each call
            // site.
            throw wrapException(cell, e, 3000355822677355662L, seed)
        }
    }

    // region Mappers
    private val componentsFilter: (Any?) -> Boolean = { true }
    private fun convertComponents(trackOptions: TrackOptions, lifetime: Lifetime, node: Any?): Sequence<BeControl> = emptySequence()
    // endregion

    // region Handlers
    private fun onEnter(lifetime: Lifetime, panel: NewItemSimplePopupPanel) = Unit
    private fun onMoveUp(lifetime: Lifetime, gridLines: List<BeTreeGridLine>) = Unit
    private fun onMoveDown(lifetime: Lifetime, gridLines: List<BeTreeGridLine>) = Unit
    private fun onLineSignal(lifetime: Lifetime, panel: NewItemSimplePopupPanel) = Unit
    // endregion


    companion object {
        /**
         * Backs isDisabled, setDisabled and isEnabled; it is a plain static field set only through
         * setDisabled.
         */
        private var disabled = false

        /**
         * Filled once by the initializer with seven masked entries, still needing decodeString
         * before use.
         */
        private val encodedStrings: Array<String?>

        /**
         * Per-slot cache for decodeString, the same size as encodedStrings; a slot stays null
         * until that entry is first requested.
         */
        private val decodedStrings: Array<String?>

        /**
         * Runs the cell 0 call site before building the table; a linkage failure there propagates
         * out of class initialization. Each blob is read as a first entry of fixed length followed
         * by entries that each start with a length character.
         */
        init {
            val seed = 97243620808740L
            val strings = arrayOfNulls<String>(7)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 9
            var offset = -1
            initSite(false, -7022198391305440048L, seed)
            var key = 91
            var lastBlob = false
            // Each blob holds length-prefixed entries, masked with the blob key and a repeating table
            while (true) {
                // Offset starts at -1 so the first entry begins at 0. After an entry, offset
                // points at the next length character and this increment skips it; with chunk
                // length 9 the first entry spans 0..8, its successor's length sits at 9 and its
                // text starts at 10.
                offset++
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                for (index in chars.indices) {
                    // The mask index restarts at 0 for every entry because index counts within the
                    // chunk, so the seven masks repeat every seven characters of an entry.
                    val mask = when (index % 7) {
                        0 -> 75
                        1 -> 24
                        2 -> 65
                        3 -> 5
                        4 -> 16
                        5 -> 94
                        else -> 40
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                }
                // Entries are stored in the order read; count is not checked against the seven
                // slots, so more than seven entries would overflow the array.
                strings[count++] = String(chars).intern()
                offset += chunkLength
                // More data remains in the current blob, so the character at offset gives the next
                // entry's length.
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                // Stops only after the second blob is exhausted; the first blob's end switches to
                // the second with its own key and first length.
                if (lastBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = 27
                offset = -1
                key = 48
                lastBlob = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(7)
        }

        @JvmStatic
        public fun isDisabled(): Boolean {
            return disabled
        }

        @JvmStatic
        public fun setDisabled(disabled: Boolean) {
            Companion.disabled = disabled
        }

        @JvmStatic
        public fun isEnabled(): Boolean {
            return !(isDisabled())
        }

        // Decodes an entry of the string table once and caches the result
        private fun decodeString(slotKey: Int, maskKey: Int, seed: Int): String {
            // Keeps the low 16 bits of slotKey xor seed xor a constant; the result must fall in
            // 0..6 or the array access throws.
            val slot = 0xffff and (slotKey xor seed xor 0x17d9)
            // Without synchronization, two threads may both decode a slot on first use; both
            // compute the same text and intern it, so either write gives an equal string.
            if (decodedStrings[slot] == null) {
                val cs = encodedStrings[slot]!!.toCharArray()
                // The low byte of the still-encoded first character selects a shift from a fixed
                // 256-entry table; any value outside 0..254 takes the else branch.
                val shift = when (cs[0].code and 0xff) {
                    0 -> 42
                    1 -> 32
                    2 -> 242
                    3 -> 132
                    4 -> 48
                    5 -> 216
                    6 -> 164
                    7 -> 245
                    8 -> 184
                    9 -> 142
                    10 -> 201
                    11 -> 90
                    12 -> 177
                    13 -> 66
                    14 -> 13
                    15 -> 141
                    16 -> 126
                    17 -> 57
                    18 -> 124
                    19 -> 22
                    20 -> 21
                    21 -> 189
                    22 -> 195
                    23 -> 44
                    24 -> 204
                    25 -> 29
                    26 -> 187
                    27 -> 37
                    28 -> 24
                    29 -> 221
                    30 -> 254
                    31 -> 107
                    32 -> 35
                    33 -> 218
                    34 -> 119
                    35 -> 71
                    36 -> 166
                    37 -> 170
                    38 -> 111
                    39 -> 45
                    40 -> 168
                    41 -> 167
                    42 -> 144
                    43 -> 138
                    44 -> 98
                    45 -> 148
                    46 -> 244
                    47 -> 88
                    48 -> 53
                    49 -> 77
                    50 -> 55
                    51 -> 199
                    52 -> 137
                    53 -> 178
                    54 -> 87
                    55 -> 226
                    56 -> 50
                    57 -> 165
                    58 -> 108
                    59 -> 89
                    60 -> 65
                    61 -> 76
                    62 -> 67
                    63 -> 186
                    64 -> 224
                    65 -> 12
                    66 -> 163
                    67 -> 134
                    68 -> 185
                    69 -> 181
                    70 -> 19
                    71 -> 233
                    72 -> 103
                    73 -> 232
                    74 -> 85
                    75 -> 69
                    76 -> 81
                    77 -> 11
                    78 -> 33
                    79 -> 188
                    80 -> 63
                    81 -> 247
                    82 -> 203
                    83 -> 62
                    84 -> 59
                    85 -> 214
                    86 -> 252
                    87 -> 235
                    88 -> 38
                    89 -> 183
                    90 -> 255
                    91 -> 227
                    92 -> 234
                    93 -> 219
                    94 -> 27
                    95 -> 39
                    96 -> 209
                    97 -> 191
                    98 -> 2
                    99 -> 131
                    100 -> 182
                    101 -> 159
                    102 -> 207
                    103 -> 120
                    104 -> 205
                    105 -> 5
                    106 -> 211
                    107 -> 157
                    108 -> 122
                    109 -> 223
                    110 -> 149
                    111 -> 105
                    112 -> 190
                    113 -> 74
                    114 -> 91
                    115 -> 49
                    116 -> 96
                    117 -> 192
                    118 -> 36
                    119 -> 147
                    120 -> 93
                    121 -> 135
                    122 -> 4
                    123 -> 8
                    124 -> 79
                    125 -> 231
                    126 -> 113
                    127 -> 230
                    128 -> 20
                    129 -> 215
                    130 -> 241
                    131 -> 114
                    132 -> 109
                    133 -> 116
                    134 -> 75
                    135 -> 129
                    136 -> 80
                    137 -> 175
                    138 -> 143
                    139 -> 72
                    140 -> 202
                    141 -> 106
                    142 -> 110
                    143 -> 82
                    144 -> 17
                    145 -> 60
                    146 -> 145
                    147 -> 61
                    148 -> 162
                    149 -> 169
                    150 -> 118
                    151 -> 213
                    152 -> 0
                    153 -> 250
                    154 -> 225
                    155 -> 174
                    156 -> 51
                    157 -> 154
                    158 -> 86
                    159 -> 253
                    160 -> 136
                    161 -> 237
                    162 -> 236
                    163 -> 125
                    164 -> 208
                    165 -> 238
                    166 -> 34
                    167 -> 97
                    168 -> 25
                    169 -> 179
                    170 -> 92
                    171 -> 200
                    172 -> 212
                    173 -> 198
                    174 -> 112
                    175 -> 123
                    176 -> 139
                    177 -> 228
                    178 -> 28
                    179 -> 153
                    180 -> 16
                    181 -> 6
                    182 -> 15
                    183 -> 197
                    184 -> 7
                    185 -> 31
                    186 -> 217
                    187 -> 100
                    188 -> 173
                    189 -> 18
                    190 -> 30
                    191 -> 156
                    192 -> 140
                    193 -> 243
                    194 -> 160
                    195 -> 95
                    196 -> 1
                    197 -> 210
                    198 -> 193
                    199 -> 146
                    200 -> 239
                    201 -> 47
                    202 -> 70
                    203 -> 3
                    204 -> 229
                    205 -> 220
                    206 -> 14
                    207 -> 94
                    208 -> 73
                    209 -> 249
                    210 -> 176
                    211 -> 171
                    212 -> 246
                    213 -> 133
                    214 -> 155
                    215 -> 10
                    216 -> 78
                    217 -> 58
                    218 -> 206
                    219 -> 128
                    220 -> 248
                    221 -> 23
                    222 -> 180
                    223 -> 54
                    224 -> 158
                    225 -> 102
                    226 -> 43
                    227 -> 240
                    228 -> 117
                    229 -> 251
                    230 -> 40
                    231 -> 151
                    232 -> 56
                    233 -> 115
                    234 -> 84
                    235 -> 83
                    236 -> 26
                    237 -> 222
                    238 -> 194
                    239 -> 121
                    240 -> 172
                    241 -> 101
                    242 -> 46
                    243 -> 130
                    244 -> 52
                    245 -> 9
                    246 -> 161
                    247 -> 150
                    248 -> 152
                    249 -> 104
                    250 -> 196
                    251 -> 99
                    252 -> 41
                    253 -> 68
                    254 -> 64
                    else -> 127
                }
                // Both running keys start from maskKey xor seed: the even key from its low byte,
                // the odd key from its second byte.
                val mixed = maskKey xor seed
                // The subtraction is wrapped back into 0..255; for example, a low byte of 10 and a
                // shift of 42 give -32, which becomes 224.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each character, its key is
                // rotated right by three bits within a byte and xored with the decoded character,
                // so decoding must run in order from index 0. For example, a key of 1 rotates to
                // 32 before the xor.
                for (index in cs.indices) {
                    if (index % 2 == 0) {
                        cs[index] = (cs[index].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor cs[index].code) and 0xff
                    } else {
                        cs[index] = (cs[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor cs[index].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(cs).intern()
            }
            return decodedStrings[slot]!!
        }

        /**
         * Invokes the cell 0 site with (flag, key, seed) for its side effect; the site's type
         * returns void.
         */
        private fun initSite(flag: Boolean, key: Long, seed: Long) {
            linkSite(0, initSiteType()).target.invokeWithArguments(flag, key, seed)
        }

        /**
         * Invokes the cell 2 site and casts its result to Boolean.
         */
        private fun checkFlag(key: Long, seed: Long): Boolean {
            return linkSite(2, flagSiteType()).target.invokeWithArguments(key, seed) as Boolean
        }

        /**
         * The cell comes from the caller; convert uses 3, 4, 6, 8, 9, 12, 14, 15 and 16, all
         * within the 17 slots. The site returns the exception that guarded throws.
         */
        private fun wrapException(cell: Int, thrown: Any?, key: Long, seed: Long): RuntimeException {
            return linkSite(cell, wrapSiteType()).target.invokeWithArguments(thrown, key, seed) as RuntimeException
        }

        // Links the call site of the cell once through the bootstrap method and keeps the result or the failure
        private fun linkSite(cell: Int, type: MethodType): CallSite {
            // Only the first stored cell is kept through compareAndSet, so racing callers may each
            // bootstrap but all receive the same site. A failure is cached too, so every later
            // call rethrows the same LinkageError without retrying.
            val linked = LinkedCell.cell(cell) ?: try {
                LinkedCell.keep(cell, LinkedCell.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null)
            } catch (error: LinkageError) {
                LinkedCell.keep(cell, null, error)
            }
            // Throws the cached LinkageError if linking failed; otherwise returns the linked site.
            return linked.unwrap() as CallSite
        }

        /**
         * Resolves the static bootstrap method once into cell 1, a slot no site uses; reflective
         * lookup failures are turned into LinkageErrors by failure and cached like any other.
         */
        private fun bootstrapHandle(): MethodHandle {
            val linked = LinkedCell.cell(1) ?: try {
                LinkedCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                LinkedCell.keep(1, null, LinkedCell.failure(error))
            } catch (error: LinkageError) {
                LinkedCell.keep(1, null, error)
            }
            return linked.unwrap() as MethodHandle
        }

        /**
         * The usual bootstrap shape: (Lookup, String, MethodType) returning CallSite.
         */
        private fun bootstrapType(): MethodType {
            val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        /**
         * Type of the cell 0 site, (boolean, long, long) returning void; site checks that the
         * linked target matches it exactly.
         */
        private fun initSiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(Boolean::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
            return MethodType.methodType(Void.TYPE, parameters)
        }

        /**
         * Type of the cell 2 site, (long, long) returning boolean.
         */
        private fun flagSiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
            return MethodType.methodType(Boolean::class.javaPrimitiveType!!, parameters)
        }

        /**
         * Type of the exception-mapping sites, (Object, long, long) returning RuntimeException.
         */
        private fun wrapSiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
            return MethodType.methodType(RuntimeException::class.java, parameters)
        }
    }

    /**
     * Immutable pair holding either a linked value or the LinkageError from linking; it is never
     * replaced once stored.
     */
    private class LinkedCell {
        val value: Any?
        private val error: LinkageError?
        @Throws(LinkageError::class)
        fun unwrap(): Any? {
            if (error == null) {
                return value
            }
            else {
                throw error
            }
        }

        constructor(value: Any?, error: LinkageError?) {
            this.value = value
            this.error = error
        }

        companion object {
            /**
             * Seventeen slots, indices 0 through 16, shared by all sites and the bootstrap handle.
             */
            private val CELLS = AtomicReferenceArray<LinkedCell>(17)

            fun cell(index: Int): LinkedCell? {
                return CELLS.get(index)
            }

            fun keep(cell: Int, value: Any?, error: LinkageError?): LinkedCell {
                // Sets the slot only while it is empty; the follow-up read returns whichever cell
                // won, which is never null after this call.
                CELLS.compareAndSet(cell, null, LinkedCell(value, error))
                return CELLS.get(cell)!!
            }

            /**
             * The third argument must be the expected MethodType, because the linked target's type
             * is compared against arguments[2].
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return made
                } catch (error: Error) {
                    // Errors pass through as they are, so linkSite caches only those that are
                    // LinkageErrors. Other throwables, including the ClassCastException and
                    // WrongMethodTypeException above, become BootstrapMethodError, a LinkageError,
                    // and are cached.
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * A cause that is already a LinkageError is returned directly. Otherwise the exception
             * is mapped to the matching error, defaulting to IncompatibleClassChangeError; for
             * example, NoSuchMethodException becomes NoSuchMethodError, whose cause is the
             * original's cause or the exception itself.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause = thrown.cause
                if (cause is LinkageError) {
                    return cause
                }
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) {
                    error = IllegalAccessError(thrown.message)
                }
                if (thrown is NoSuchMethodException) {
                    error = NoSuchMethodError(thrown.message)
                }
                if (thrown is NoSuchFieldException) {
                    error = NoSuchFieldError(thrown.message)
                }
                error.initCause(thrown.cause ?: thrown)
                return error
            }
        }
    }
}
