/*
 * Turns a Swing ShowUsagesTable into a BeTreeGrid wrapped in a BeBehaviorControl, so the table can
 * be driven through the ui-automation model. The grid's columns come from the Swing column model
 * or from a fixed four-column layout, depending on the first cell. Its rows are copied by
 * fillContent under a lifetime taken from a SequentialLifetimes, and a property-change listener
 * reloads them under the next lifetime. Selection changes are copied row by row onto the grid
 * lines. Actions registered on the table become id or shortcut listeners that run the Swing action
 * when they fire.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid.custom

import com.intellij.find.actions.ShowUsagesTable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.project.Project
import com.intellij.usageView.UsageViewBundle
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeActionIdListener
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toTreeGrid.RdTableModelListener
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil

import javax.swing.JComponent
import javax.swing.JTable

/**
 * Its only state is the companion's string tables and the enabled flag. Each convert call wires
 * its own grid, listeners and lifetimes.
 */
class ShowUsagesTableConverter : RdConverter<ShowUsagesTable> {
  companion object {
    @JvmStatic
    var disabled: Boolean = false

    @JvmStatic
    val isEnabled: Boolean get() = !disabled

    /**
     * Holds the still-encoded entries built by init, indexed by slot. Each entry is decoded at
     * most once by decodeString.
     */
    private val stringTable: Array<String?>
    /**
     * Runs parallel to stringTable: a slot stays null until decodeString fills it, and after that
     * the cached string is returned.
     */
    private val stringCache: Array<String?>

    // Unpacks the two encoded blocks into the string table used by decodeString.
    init {
      // Sixteen slots cap how many entries both blocks together can add; a seventeenth would
      // overflow the array.
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var encoded = ""
      var length = encoded.length
      // The first segment's length is set here. Each later length is read from the character that
      // comes just before that segment in the encoded text.
      var segmentLength = '\t'.code
      var offset = -1
      var key = 76
      var secondBlock = false
      while (true) {
        // Skips the length character, so offset points at the first character of the segment.
        offset++
        val chars = encoded.substring(offset, offset + segmentLength).toCharArray()
        var index = 0
        do {
          // The mask cycles with period 7 over the segment index and is combined with the block's
          // key, so the same character decodes differently depending on its position.
          val mask = when (index % 7) {
            0 -> 30
            1 -> 116
            2 -> 29
            3 -> 34
            4 -> 99
            5 -> 42
            else -> 40
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += segmentLength
        // If any characters remain, the character at offset gives the next segment's length, and
        // the loop goes round again without changing block.
        if (offset < length) {
          segmentLength = encoded[offset].code
          continue
        }
        // The second block ends the loop; the first block instead switches to the second text,
        // with its own key and first segment length.
        if (secondBlock) break
        secondBlock = true
        encoded = ""
        length = encoded.length
        segmentLength = 18
        offset = -1
        key = 100
      }
      stringTable = strings
      stringCache = arrayOfNulls(16)
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Maps the id, seed and a constant to a 16-bit slot, which must fall inside the 16-entry
      // tables, and decodes that entry only on first use.
      val slot = (id xor seed xor 0x14c8) and 0xffff
      if (stringCache[slot] == null) {
        val chars = stringTable[slot]!!.toCharArray()
        // The entry's first character, reduced to a byte, picks a shift from a fixed 256-entry
        // table, so every byte value has a shift.
        val shift = when (chars[0].code and 0xff) {
          0 -> 84
          1 -> 36
          2 -> 13
          3 -> 43
          4 -> 63
          5 -> 175
          6 -> 119
          7 -> 123
          8 -> 49
          9 -> 117
          10 -> 252
          11 -> 53
          12 -> 113
          13 -> 87
          14 -> 19
          15 -> 52
          16 -> 115
          17 -> 226
          18 -> 96
          19 -> 38
          20 -> 4
          21 -> 98
          22 -> 195
          23 -> 219
          24 -> 94
          25 -> 99
          26 -> 196
          27 -> 230
          28 -> 152
          29 -> 172
          30 -> 210
          31 -> 183
          32 -> 229
          33 -> 28
          34 -> 67
          35 -> 86
          36 -> 225
          37 -> 47
          38 -> 56
          39 -> 90
          40 -> 69
          41 -> 15
          42 -> 122
          43 -> 173
          44 -> 37
          45 -> 214
          46 -> 16
          47 -> 11
          48 -> 120
          49 -> 218
          50 -> 221
          51 -> 130
          52 -> 138
          53 -> 235
          54 -> 59
          55 -> 72
          56 -> 85
          57 -> 82
          58 -> 187
          59 -> 237
          60 -> 191
          61 -> 211
          62 -> 246
          63 -> 61
          64 -> 68
          65 -> 25
          66 -> 161
          67 -> 9
          68 -> 184
          69 -> 197
          70 -> 203
          71 -> 109
          72 -> 132
          73 -> 35
          74 -> 31
          75 -> 181
          76 -> 39
          77 -> 142
          78 -> 118
          79 -> 162
          80 -> 251
          81 -> 182
          82 -> 189
          83 -> 190
          84 -> 150
          85 -> 26
          86 -> 65
          87 -> 145
          88 -> 103
          89 -> 160
          90 -> 51
          91 -> 101
          92 -> 100
          93 -> 127
          94 -> 188
          95 -> 128
          96 -> 108
          97 -> 0
          98 -> 116
          99 -> 33
          100 -> 71
          101 -> 64
          102 -> 185
          103 -> 205
          104 -> 247
          105 -> 146
          106 -> 168
          107 -> 147
          108 -> 126
          109 -> 134
          110 -> 209
          111 -> 124
          112 -> 254
          113 -> 14
          114 -> 200
          115 -> 223
          116 -> 29
          117 -> 227
          118 -> 180
          119 -> 177
          120 -> 20
          121 -> 114
          122 -> 45
          123 -> 81
          124 -> 215
          125 -> 206
          126 -> 70
          127 -> 139
          128 -> 55
          129 -> 217
          130 -> 41
          131 -> 88
          132 -> 174
          133 -> 179
          134 -> 236
          135 -> 164
          136 -> 76
          137 -> 77
          138 -> 239
          139 -> 92
          140 -> 24
          141 -> 220
          142 -> 46
          143 -> 104
          144 -> 233
          145 -> 144
          146 -> 158
          147 -> 44
          148 -> 66
          149 -> 1
          150 -> 8
          151 -> 5
          152 -> 222
          153 -> 151
          154 -> 232
          155 -> 242
          156 -> 89
          157 -> 148
          158 -> 22
          159 -> 60
          160 -> 171
          161 -> 228
          162 -> 111
          163 -> 207
          164 -> 97
          165 -> 2
          166 -> 186
          167 -> 231
          168 -> 107
          169 -> 192
          170 -> 213
          171 -> 83
          172 -> 48
          173 -> 110
          174 -> 27
          175 -> 6
          176 -> 57
          177 -> 157
          178 -> 155
          179 -> 194
          180 -> 125
          181 -> 240
          182 -> 78
          183 -> 198
          184 -> 136
          185 -> 73
          186 -> 159
          187 -> 253
          188 -> 95
          189 -> 149
          190 -> 30
          191 -> 21
          192 -> 79
          193 -> 178
          194 -> 224
          195 -> 17
          196 -> 112
          197 -> 93
          198 -> 216
          199 -> 137
          200 -> 169
          201 -> 248
          202 -> 202
          203 -> 165
          204 -> 166
          205 -> 238
          206 -> 250
          207 -> 12
          208 -> 249
          209 -> 34
          210 -> 80
          211 -> 176
          212 -> 204
          213 -> 74
          214 -> 199
          215 -> 7
          216 -> 32
          217 -> 245
          218 -> 3
          219 -> 50
          220 -> 163
          221 -> 102
          222 -> 234
          223 -> 140
          224 -> 131
          225 -> 201
          226 -> 40
          227 -> 153
          228 -> 143
          229 -> 10
          230 -> 58
          231 -> 170
          232 -> 54
          233 -> 133
          234 -> 129
          235 -> 154
          236 -> 167
          237 -> 208
          238 -> 156
          239 -> 135
          240 -> 255
          241 -> 105
          242 -> 75
          243 -> 18
          244 -> 42
          245 -> 23
          246 -> 121
          247 -> 141
          248 -> 244
          249 -> 212
          250 -> 193
          251 -> 243
          252 -> 241
          253 -> 62
          254 -> 91
          else -> 106
        }
        // The low byte of key xor seed starts the key for even positions and the next byte starts
        // the key for odd positions, both reduced by the shift.
        val mixed = key xor seed
        var even = (mixed and 0xff) - shift
        // Keeps the key in 0..255. For example, a low byte of 10 with a shift of 30 gives -20,
        // which wraps to 236.
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        for (index in chars.indices) {
          val c = chars[index]
          if (index % 2 == 0) {
            chars[index] = (c.code xor even).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the character just decoded. For
            // example, a key of 9 becomes (1 or 288) and 0xff = 33 before the xor. Each character
            // therefore depends on every earlier character of the same parity.
            even = (((even ushr 3) or (even shl 5)) xor chars[index].code) and 0xff
          } else {
            chars[index] = (c.code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[index].code) and 0xff
          }
        }
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }
  }

  override fun convert(
    component: ShowUsagesTable,
    trackOptions: TrackOptions,
    lifetime: Lifetime
  ): BeControl {
    // When the first cell does not identify the show-usages layout, each Swing column becomes a
    // Fill column titled with its header value.
    val columns =
      if (!isShowUsagesTable(component)) {
        component.columnModel.columns.asIterator().asSequence().toList().map {
          BeColumnDefinition(
            it.headerValue.toString(),
            BeUnitSize(BeSizingType.Fill),
          )
        }
      } else {
        // For the show-usages layout there are four untitled columns: the first three fit their
        // content and the last fills the remaining width.
        listOf(
          BeColumnDefinition("", BeUnitSize(BeSizingType.Fit)),
          BeColumnDefinition("", BeUnitSize(BeSizingType.Fit)),
          BeColumnDefinition("", BeUnitSize(BeSizingType.Fit)),
          BeColumnDefinition("", BeUnitSize(BeSizingType.Fill)),
        )
      }

    val selectionModel = TreeGridConverterUtil.toBeSelectionModel(component.selectionModel)
    // Shows up to 30 visible rows and turns on cycling scroll, so moving past the last row wraps
    // around to the first.
    val configuration = BeTreeConfiguration(columns.toMutableList(), selectionModel, true, ChildOffsetSize.DEFAULT, true, false, visibleRowCount = 30).apply {
      infiniteCycleScroll.set(true)
    }
    val root = BeTreeGridLine(emptyList())
    val grid = BeTreeGrid(root, configuration)

    // Each next() call ends the lifetime it handed out before, which removes the model listener
    // that fillContent attached under it.
    val contentLifetimes = SequentialLifetimes(lifetime)
    fillContent(component, root, contentLifetimes.next(), grid, trackOptions)

    val behavior = BeBehaviorControl(grid)

    val actionManager = ActionManager.getInstance()
    for (action in ActionUtil.getActions(component)) {
      // Without an ActionManager no id can be found, and the action can bind only by its shortcut.
      val actionId: String? = if (actionManager != null) actionManager.getId(action) else null
      // An action id is preferred over a shortcut. Actions that have neither are skipped by the
      // continue.
      val listener = when {
        !actionId.isNullOrEmpty() -> BeActionIdListener(actionId)
        action.shortcutSet.shortcuts.isEmpty().not() -> BeShortcutListener(action.shortcutSet.getStringPresentation(), false)
        else -> null
      } ?: continue

      // Advised on the whole convert lifetime rather than a content lifetime, so action bindings
      // survive row reloads.
      listener.reaction.advise(lifetime) {
        // The event has no project and an empty data context, so every data lookup made by the
        // action returns null.
        val event = createEvent(component, action, null)
        // The action is performed only when its update pass, which also checks dumb mode, lets it
        // run.
        if (ActionUtil.lastUpdateAndCheckDumb(action, event, false)) {
          ActionUtil.performActionDumbAwareWithCallbacks(action, event, event.dataContext)
        }
      }

      behavior.behavior.add(listener)
    }

    // When the decoded property changes, the old rows are dropped and rebuilt under a fresh
    // lifetime, which also replaces the model listener.
    component.addPropertyChangeListener(decodeString(1035190860 - 8965, -1035190860 - -12138, 100374420884354L.toInt())) {
      root.children.clear()
      fillContent(component, root, contentLifetimes.next(), grid, trackOptions)
    }
    component.selectionModel.addListSelectionListener {
      // Assumes grid line i matches table row i, which holds because fillContent adds one line per
      // row index in order.
      root.children.forEachIndexed { row, line -> line.isSelected.set(component.isRowSelected(row)) }
    }

    // Marks the Swing table as showing for UIUtil's showing checks.
    UIUtil.markAsShowing(component, true);

    // The behavior control is the result, with the grid inside it and the action listeners
    // attached.
    return behavior
  }

  /**
   * Reads cell (0, 0) as text and compares it with a UsageViewBundle message whose key comes from
   * decodeString.
   */
  private fun isShowUsagesTable(component: JTable): Boolean =
    component.model.getValueAt(0, 0).toString() == UsageViewBundle.message(decodeString(-1356181290 - -22242, 1356181290 - 36831, 137854209143678L.toInt()))

  private fun createEvent(component: JComponent, action: AnAction, project: Project?): AnActionEvent {
    // An ActionToolbarImpl passes on its own place; any other component gets an empty place.
    val place = if (component is ActionToolbarImpl) component.place else ""
    return AnActionEvent.createFromDataContext(place, action.templatePresentation, createDataContext(component, project));
  }

  /**
   * Ignores both arguments and returns a context that answers null for every key.
   */
  private fun createDataContext(component: JComponent, project: Project?): DataContext {
    return DataContext { null }
  }

  /**
   * Appends one grid line per current table row, then keeps the grid in step with model events
   * until the lifetime ends.
   */
  private fun fillContent(
    component: ShowUsagesTable,
    root: BeTreeGridLine,
    lifetime: Lifetime,
    grid: BeTreeGrid,
    trackOptions: TrackOptions
  ) {
    (0 until component.rowCount).forEach { idx ->
      root.children.add(TreeGridConverterUtil.loadRow(idx, component, root, lifetime, trackOptions))
    }
    val model = component.model
    // On a model change the listener reloads the affected row by index through the same loadRow
    // call used for the first fill.
    val listener = RdTableModelListener(grid, component, lifetime) { idx ->
      TreeGridConverterUtil.loadRow(idx, component, root, lifetime, trackOptions)
    }
    model.addTableModelListener(listener)
    // Ties the model listener to this content lifetime, so one listener per reload stays attached
    // and none pile up.
    lifetime.onTermination { model.removeTableModelListener(listener) }
  }
}
