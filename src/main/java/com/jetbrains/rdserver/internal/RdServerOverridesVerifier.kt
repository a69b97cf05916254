/*
 * Checks that six IDE services resolve to the backend implementations when the application runs in
 * internal mode, and logs an error for each one that does not. All the work runs in the init block
 * when an instance is constructed for a project. Each error message is built from fragments that
 * decryptString decodes at runtime. It reads them from the encryptedStrings table, which the
 * companion object builds once on class load. Decoded fragments are cached per slot in
 * decryptedStrings, so each fragment is decoded at most once and later checks reuse it.
 */
package com.jetbrains.rdserver.internal

import com.intellij.ide.lightEdit.LightEdit
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapperPeerFactory
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColorChooserService
import com.intellij.usages.UsageViewManager
import com.intellij.util.application
import com.jetbrains.rdserver.fileEditors.BackendServerFileEditorManager
import com.jetbrains.rdserver.findUsages.BackendUsageViewManager
import com.jetbrains.rdserver.ui.BackendColorChooserHost
import com.jetbrains.rdserver.ui.BackendMessagesService
import com.jetbrains.rdserver.ui.dialogs.BackendDialogWrapperPeerFactory
import com.jetbrains.rdserver.ui.popup.BackendBePopupFactory

/**
 * Holds no state of its own. Constructing it with a project is what triggers the checks in init.
 */
@Suppress("unused")
internal class RdServerOverridesVerifier(project: Project) {
    /**
     * Logs an error naming the actual class of component and the expected type T when component is
     * not a T. Reified T lets the `is T` test use the real type argument at runtime, which
     * requires the function to be inline.
     */
    private inline fun <reified T> assertComponentInstance(component: Any) {
        // toInt() keeps only the low 32 bits of this Long, and that truncated value is what
        // decryptString receives as its seed.
        val seed = 4649528836069L
        if (component !is T) {
            // The message is three decoded fragments with the actual class and then T's class
            // placed between them. The first argument of each call picks the table slot and the
            // second supplies the key bytes.
            logger.error(decryptString(1920699780 + (-19556).toChar().code, -1920699780 + -(-6481).toChar().code, seed.toInt()) +
                    component.javaClass +
                    decryptString(1920699780 + (-19555).toChar().code, 1920699780 + (-10048).toChar().code, seed.toInt()) +
                    T::class.java +
                    decryptString(1920699780 + (-19554).toChar().code, -1920699780 + -(-8078).toChar().code, seed.toInt()))
        }
        return
    }
    
    /**
     * Shared by every instance, so the table and the cache are built once per class load, not once
     * per project.
     */
    companion object {
        // Decodes the class's encoded string table.
        private val encryptedStrings: Array<String?> = run {
            // Thirteen slots, one per fragment. count advances once per chunk, so the segments
            // together must yield at most 13 chunks or the store throws.
            val strings = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var dataLength = data.length
            // Length of the first chunk of the first segment. Every later length is read from the
            // data itself.
            var chunkLength = 18
            // Starts at -1 because each pass begins with position++, which also steps over the
            // length character that ends the previous chunk.
            var position = -1
            var mask = 88
            var lastChunk = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The salt cycles through seven values by index within the chunk and restarts
                    // at every chunk. It is combined with the segment-wide mask before the XOR.
                    val salt = when (index % 7) {
                        0 -> 85
                        1 -> 34
                        2 -> 41
                        3 -> 73
                        4 -> 95
                        5 -> 21
                        else -> 59
                    }
                    // XOR with a fixed value is its own inverse, so each character is restored by
                    // applying the same value that produced it.
                    chars[index] = (chars[index].code xor (mask xor salt)).toChar()
                    index++
                } while (index < chars.size)
                // intern() makes equal decoded strings share one instance.
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < dataLength) {
                    // The character right after a chunk holds the next chunk's length as its char
                    // code. For example, a code of 5 means the next five characters form one
                    // entry.
                    chunkLength = data[position].code
                    continue
                }
                // There are only two segments. The flag is set when switching to the second, so
                // reaching the end of the second ends the loop.
                if (lastChunk) {
                    break
                }
                // Resets the cursor state for the second segment, which has its own first chunk
                // length and its own mask.
                data = ""
                dataLength = data.length
                chunkLength = 33
                position = -1
                mask = 108
                lastChunk = true
            }
            strings
        }

        /**
         * Lazily filled cache with the same 13 slots as encryptedStrings. A null slot means that
         * fragment has not been decoded yet.
         */
        private val decryptedStrings = arrayOfNulls<String>(13)

        /**
         * Shared logger for every mismatch report.
         */
        private val logger = Logger.getInstance(RdServerOverridesVerifier::class.java)

        // Decodes and caches the string at the slot derived from id and seed.
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // Masking with 0xffff keeps the slot in 0..65535, but callers must pass an id and seed
            // that land in 0..12 or the array access throws.
            val slot = (id xor seed xor 0xfffffec5.toInt()) and 0xffff
            // Decoding happens only on the first request for a slot. Later calls return the cached
            // string directly.
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low 8 bits of the first encoded character choose an offset from the table,
                // and that offset is subtracted from both key bytes below. The first character is
                // itself decoded along with the rest.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 19
                    1 -> 0
                    2 -> 200
                    3 -> 140
                    4 -> 239
                    5 -> 212
                    6 -> 171
                    7 -> 250
                    8 -> 82
                    9 -> 148
                    10 -> 67
                    11 -> 249
                    12 -> 170
                    13 -> 144
                    14 -> 37
                    15 -> 142
                    16 -> 172
                    17 -> 112
                    18 -> 153
                    19 -> 72
                    20 -> 47
                    21 -> 23
                    22 -> 80
                    23 -> 183
                    24 -> 90
                    25 -> 204
                    26 -> 52
                    27 -> 85
                    28 -> 132
                    29 -> 198
                    30 -> 219
                    31 -> 121
                    32 -> 182
                    33 -> 69
                    34 -> 45
                    35 -> 173
                    36 -> 127
                    37 -> 24
                    38 -> 166
                    39 -> 202
                    40 -> 65
                    41 -> 217
                    42 -> 28
                    43 -> 195
                    44 -> 125
                    45 -> 2
                    46 -> 179
                    47 -> 87
                    48 -> 93
                    49 -> 41
                    50 -> 137
                    51 -> 252
                    52 -> 253
                    53 -> 159
                    54 -> 22
                    55 -> 1
                    56 -> 191
                    57 -> 206
                    58 -> 199
                    59 -> 36
                    60 -> 33
                    61 -> 78
                    62 -> 175
                    63 -> 225
                    64 -> 215
                    65 -> 193
                    66 -> 120
                    67 -> 164
                    68 -> 95
                    69 -> 201
                    70 -> 245
                    71 -> 207
                    72 -> 59
                    73 -> 27
                    74 -> 74
                    75 -> 38
                    76 -> 160
                    77 -> 91
                    78 -> 149
                    79 -> 192
                    80 -> 141
                    81 -> 224
                    82 -> 77
                    83 -> 40
                    84 -> 177
                    85 -> 194
                    86 -> 251
                    87 -> 232
                    88 -> 62
                    89 -> 162
                    90 -> 168
                    91 -> 11
                    92 -> 187
                    93 -> 57
                    94 -> 113
                    95 -> 110
                    96 -> 236
                    97 -> 5
                    98 -> 247
                    99 -> 115
                    100 -> 155
                    101 -> 42
                    102 -> 231
                    103 -> 138
                    104 -> 124
                    105 -> 244
                    106 -> 189
                    107 -> 105
                    108 -> 102
                    109 -> 163
                    110 -> 210
                    111 -> 241
                    112 -> 216
                    113 -> 255
                    114 -> 103
                    115 -> 176
                    116 -> 233
                    117 -> 4
                    118 -> 29
                    119 -> 185
                    120 -> 139
                    121 -> 79
                    122 -> 51
                    123 -> 227
                    124 -> 48
                    125 -> 34
                    126 -> 237
                    127 -> 35
                    128 -> 246
                    129 -> 226
                    130 -> 68
                    131 -> 211
                    132 -> 81
                    133 -> 167
                    134 -> 145
                    135 -> 223
                    136 -> 118
                    137 -> 13
                    138 -> 53
                    139 -> 129
                    140 -> 188
                    141 -> 174
                    142 -> 165
                    143 -> 61
                    144 -> 248
                    145 -> 235
                    146 -> 114
                    147 -> 86
                    148 -> 184
                    149 -> 136
                    150 -> 7
                    151 -> 43
                    152 -> 14
                    153 -> 108
                    154 -> 94
                    155 -> 60
                    156 -> 63
                    157 -> 96
                    158 -> 50
                    159 -> 158
                    160 -> 30
                    161 -> 15
                    162 -> 220
                    163 -> 151
                    164 -> 75
                    165 -> 107
                    166 -> 152
                    167 -> 214
                    168 -> 12
                    169 -> 6
                    170 -> 16
                    171 -> 221
                    172 -> 147
                    173 -> 180
                    174 -> 18
                    175 -> 186
                    176 -> 64
                    177 -> 89
                    178 -> 71
                    179 -> 133
                    180 -> 8
                    181 -> 88
                    182 -> 58
                    183 -> 109
                    184 -> 222
                    185 -> 101
                    186 -> 55
                    187 -> 228
                    188 -> 205
                    189 -> 128
                    190 -> 234
                    191 -> 70
                    192 -> 135
                    193 -> 92
                    194 -> 49
                    195 -> 238
                    196 -> 209
                    197 -> 131
                    198 -> 240
                    199 -> 130
                    200 -> 181
                    201 -> 169
                    202 -> 156
                    203 -> 203
                    204 -> 83
                    205 -> 196
                    206 -> 66
                    207 -> 116
                    208 -> 218
                    209 -> 56
                    210 -> 154
                    211 -> 26
                    212 -> 146
                    213 -> 3
                    214 -> 54
                    215 -> 73
                    216 -> 21
                    217 -> 25
                    218 -> 161
                    219 -> 106
                    220 -> 254
                    221 -> 208
                    222 -> 197
                    223 -> 46
                    224 -> 157
                    225 -> 150
                    226 -> 44
                    227 -> 111
                    228 -> 117
                    229 -> 178
                    230 -> 229
                    231 -> 100
                    232 -> 98
                    233 -> 243
                    234 -> 134
                    235 -> 39
                    236 -> 230
                    237 -> 31
                    238 -> 213
                    239 -> 143
                    240 -> 190
                    241 -> 104
                    242 -> 9
                    243 -> 76
                    244 -> 126
                    245 -> 32
                    246 -> 122
                    247 -> 17
                    248 -> 84
                    249 -> 10
                    250 -> 99
                    251 -> 20
                    252 -> 242
                    253 -> 123
                    254 -> 97
                    else -> 119
                }
                // key and seed are combined so that the same key yields different bytes under a
                // different seed.
                val mixed = key xor seed
                // Uses the low byte minus the offset, wrapped back into 0..255. For example, a low
                // byte of 10 with an offset of 30 gives -20, which wraps to 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Uses bits 8 to 15 of the mixed value, shifted down and then wrapped the same way
                // as the even key.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions each keep their own running key, so each decoded
                // character depends on every earlier character of the same parity.
                for (i in chars.indices) {
                    val c = chars[i]
                    if (i % 2 == 0) {
                        chars[i] = (c.code xor evenKey).toChar()
                        // (k ushr 3) or (k shl 5), masked to 8 bits, rotates right by three. For
                        // example, 9 (00001001) becomes 33 (00100001), which is then XORed with
                        // the decoded character.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The result is stored before returning, so this slot is never decoded again.
                decryptedStrings[slot] = String(chars).intern()
            }
            // Non-null here, because the slot either was already cached or was filled just above.
            return decryptedStrings[slot]!!
        }
    }
    
    /**
     * Runs once per construction and reports mismatches only through the logger.
     */
    init {
        // Truncated to 32 bits by toInt() in every decryptString call below.
        val seed = 84242508638950L
        // The checks run only in internal mode and are skipped for projects owned by LightEdit.
        // Otherwise construction has no effect.
        if (application.isInternal && !LightEdit.owns(project)) {
            // This is a project-level service, looked up through the project.
            val newUsageViewManager = UsageViewManager.getInstance(project)
            if (newUsageViewManager !is BackendUsageViewManager) {
                // Every check passes the same three slot ids and keys. The first mismatch decodes
                // the fragments, and later mismatches take them from the cache.
                logger.error(decryptString(-1020117810 - -22360, -1020117810 - -29797, seed.toInt()) +
                        newUsageViewManager.javaClass +
                        decryptString(-1020117810 - -22359, 1020117810 - (-18569).toChar().code, seed.toInt()) +
                        BackendUsageViewManager::class.java +
                        decryptString(-1020117810 - -22358, 1020117810 - 23164, seed.toInt()))
            }
          
            // This file editor manager is also project-level, so it is looked up through the
            // project.
            val newFileEditorManager = FileEditorManager.getInstance(project)
            if (newFileEditorManager !is BackendServerFileEditorManager) {
                logger.error(decryptString(-1020117810 - -22360, -1020117810 - -29797, seed.toInt()) +
                        newFileEditorManager.javaClass +
                        decryptString(-1020117810 - -22359, 1020117810 - (-18569).toChar().code, seed.toInt()) +
                        BackendServerFileEditorManager::class.java +
                        decryptString(-1020117810 - -22358, 1020117810 - 23164, seed.toInt()))
            }

            // From here on the services are application-wide, obtained through getInstance without
            // a project, so all projects share the same result.
            val popupFactory = JBPopupFactory.getInstance()
            if (popupFactory !is BackendBePopupFactory) {
                logger.error(decryptString(-1020117810 - -22360, -1020117810 - -29797, seed.toInt()) +
                        popupFactory.javaClass +
                        decryptString(-1020117810 - -22359, 1020117810 - (-18569).toChar().code, seed.toInt()) +
                        BackendBePopupFactory::class.java +
                        decryptString(-1020117810 - -22358, 1020117810 - 23164, seed.toInt()))
            }

            // Same pattern as the checks above: look up the service, test its type, and log on
            // mismatch.
            val dialogWrapperPeerFactory = DialogWrapperPeerFactory.getInstance()
            if (dialogWrapperPeerFactory !is BackendDialogWrapperPeerFactory) {
                logger.error(decryptString(-1020117810 - -22360, -1020117810 - -29797, seed.toInt()) +
                        dialogWrapperPeerFactory.javaClass +
                        decryptString(-1020117810 - -22359, 1020117810 - (-18569).toChar().code, seed.toInt()) +
                        BackendDialogWrapperPeerFactory::class.java +
                        decryptString(-1020117810 - -22358, 1020117810 - 23164, seed.toInt()))
            }
          
            // This check passes only when the color chooser service is an instance of
            // BackendColorChooserHost.
            val colorChooserService = ColorChooserService.getInstance()
            if (colorChooserService !is BackendColorChooserHost) {
                logger.error(decryptString(-1020117810 - -22360, -1020117810 - -29797, seed.toInt()) +
                        colorChooserService.javaClass +
                        decryptString(-1020117810 - -22359, 1020117810 - (-18569).toChar().code, seed.toInt()) +
                        BackendColorChooserHost::class.java +
                        decryptString(-1020117810 - -22358, 1020117810 - 23164, seed.toInt()))
            }
          
            // This is the last check. A mismatch here is logged like the others, and the
            // constructor then returns.
            val messagesService = MessagesService.getInstance()
            if (messagesService !is BackendMessagesService) {
                logger.error(decryptString(-1020117810 - -22360, -1020117810 - -29797, seed.toInt()) +
                        messagesService.javaClass +
                        decryptString(-1020117810 - -22359, 1020117810 - (-18569).toChar().code, seed.toInt()) +
                        BackendMessagesService::class.java +
                        decryptString(-1020117810 - -22358, 1020117810 - 23164, seed.toInt()))
            }
        }
    }
}
