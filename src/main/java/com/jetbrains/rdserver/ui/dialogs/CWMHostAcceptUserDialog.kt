/*
 * Shows the host a dialog for a guest asking to join, with the guest's permission mode, a tooltip
 * listing each access level, and a link to the permissions dialog. A warning panel appears and OK
 * is disabled while the host's user limit is reached. Each show() opens a fresh lifetime,
 * subscribes to permission-model and limit changes, refreshes both states, then shows the base
 * dialog; onClose ends that lifetime. Bundle keys and layout constraints come from decodeString,
 * which decodes a slot of the companion's string table once and caches it.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons.General
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.ui.JBUI.CurrentTheme.Validator
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.ui.CWMBaseAcceptUserDialog
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.d.HostLimitsService
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl
import com.jetbrains.rdserver.permissions.ui.present
import com.jetbrains.rdserver.permissions.ui.PermissionsDialog
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

import net.miginfocom.swing.MigLayout

class CWMHostAcceptUserDialog(project: Project, userName: String, clientId: ClientId) : CWMBaseAcceptUserDialog(
  project, userName, clientId, UnattendedHostManager.getInstance().isUnattendedMode
) {
  /**
   * Project-level permission manager; updatePermissions reads the guest's model from it, and show
   * subscribes to its change signal.
   */
  private val manager: PermissionManagerImpl
  private val permissionLabel = JLabel()
  private val permissionIcon = JLabel()
  /**
   * Child lifetimes of the project lifetime; next() ends the previous one, so subscriptions from
   * earlier show() calls do not pile up.
   */
  private var lifetimes = SequentialLifetimes(project.lifetime)
  /**
   * Built hidden in init, made visible only through setLimited, and placed in the layout by
   * createRightPane.
   */
  private val userCantJoin: JPanel
  /**
   * Last limit state applied to the UI, so setLimited can skip repeated values.
   */
  private var limited = false
  init {
    // toInt keeps only the low 32 bits of this long; that int is passed with an index and a seed
    // to every decodeString call in this block.
    val key = 128301689986687L
    this.manager = PermissionManagerImpl.getInstanceImpl(project)

    // warning panel, shown while the guest is not allowed to join
    userCantJoin = JPanel(MigLayout(decodeString(1868009640 + 49391, 1868009640 + 59810, key.toInt()))).apply {
      add(JLabel(CodeWithMePluginBundle.message(decodeString(1868009640 + 49390, 1868009640 + 54611, key.toInt()))).apply {
        icon = General.Warning
      }, decodeString(1868009640 + 49389, 1868009640 + 34519, key.toInt()))
      // Link label whose target is also read from the platform bundle.
      add(HyperlinkLabel(CodeWithMePluginBundle.message(decodeString(1868009640 + 49388, -1868009640 + -43858, key.toInt()))).apply {
        setHyperlinkTarget(CodeWithMePlatformBundle.message(decodeString(1868009640 + 49387, 1868009640 + 60275, key.toInt())))
      })
      background = Validator.warningBackgroundColor()
      border = RoundedLineBorder(Validator.warningBorderColor(), 1)
      isVisible = false
    }

    isResizable = false
  }

  private fun checkLimits() {
    // The service is looked up on every check rather than cached in a field.
    setLimited(project.getService(HostLimitsService::class.java).isUserLimitReached())
  }

  private fun setLimited(value: Boolean) {
    // Returns early when the state is unchanged, so OK enabling and the window refresh run only on
    // a real flip. A first check that reports false changes nothing, since limited starts false.
    if (value != limited) {
      limited = value
      userCantJoin.setVisible(value)
    }
    else {
      return
    }
    // A reached limit disables OK, so the host cannot accept the guest while the warning shows.
    setOKActionEnabled(!value)
    // getWindowAncestor gives null while the panel is not yet inside a window; then the deferred
    // bounds reassignment is skipped.
    SwingUtilities.getWindowAncestor(userCantJoin)?.let { w -> SwingUtilities.invokeLater { w.bounds = w.bounds } }
  }

  override fun show() {
    // Opens a new lifetime per show; both subscriptions below end when onClose terminates it.
    val lifetime = lifetimes.next()
    manager.permissionModelChanged.advise(lifetime) { updatePermissions() }
    project.getService(HostLimitsService::class.java).limitChanges().advise(lifetime) { checkLimits() }
    // Fills the warning and permission labels before the dialog appears instead of waiting for the
    // first change event.
    checkLimits()
    updatePermissions()
    super.show()
  }

  override fun onClose() {
    lifetimes.terminateCurrent()
  }

  private fun updatePermissions() {
    val key = 84959609997417L
    val permissionModel = manager.getModel(clientId)
    // Picks the mode whose file, terminal and run access all equal the model. If no mode matches,
    // or more than one does, singleOrNull gives null and the label falls back to Custom.
    val permissionMode = PermissionsMode.values()
      .singleOrNull {
        it.fileAccess == permissionModel.fileAccess &&
        it.terminalAccess == permissionModel.terminalAccess &&
        it.runAccess == permissionModel.runAccess
      }
    val permissionValue = permissionMode ?: PermissionsMode.Custom
    permissionLabel.text = permissionValue.getTitle()
    permissionIcon.setIcon(permissionValue.icon)
    // Four tooltip lines, one per access kind. Tool-window access is shown here although it plays
    // no part in choosing the mode above.
    val tooltip = HtmlBuilder()
      .append(CodeWithMePlatformBundle.message(decodeString(-861916320 - -5171, 861916320 - 1167, key.toInt()),
                                               permissionModel.fileAccess.present())).br()
      .append(CodeWithMePlatformBundle.message(decodeString(-861916320 - -5170, -861916320 - -11824, key.toInt()),
                                               permissionModel.terminalAccess.present())).br()
      .append(CodeWithMePlatformBundle.message(decodeString(-861916320 - -5173, 861916320 - 8693, key.toInt()),
                                               permissionModel.runAccess.present())).br()
      .append(CodeWithMePlatformBundle.message(decodeString(-861916320 - -5172, -861916320 - 781, key.toInt()),
                                               permissionModel.toolWindowAccess.present())).toString()

    permissionLabel.toolTipText = tooltip
    permissionIcon.toolTipText = tooltip
  }

  override fun createRightPane(): JComponent {
    val key = 39475224046094L
    val rightPane = super.createRightPane()
    // Adds the hidden warning panel to the base right pane, so showing it later needs no layout
    // rebuild.
    rightPane.add(userCantJoin, decodeString(-179565900 + -42179, -179696970 - -63518, key.toInt()))
    return rightPane
  }

  /**
   * The same permissionIcon and permissionLabel instances go into this row, so later
   * updatePermissions calls change what the row shows.
   */
  override fun JPanel.addExtraContent() {
    val key = 5531741909636L
    val panel = JPanel(MigLayout(decodeString(176027010 - 30733, 176027010 - 51236, key.toInt())))

    panel.add(JLabel(CodeWithMePlatformBundle.message(decodeString(176027010 - 30732, 176027010 - 39307, key.toInt()))))

    panel.add(permissionIcon)
    panel.add(permissionLabel, decodeString(176027010 - 30731, -176027010 - -45006, key.toInt()))

    panel.add(HyperlinkLabel(CodeWithMePlatformBundle.message(decodeString(176027010 - 30738, 176027010 - 54127, key.toInt()))).apply {
      // Each click opens a new, separate permissions dialog for the project.
      addHyperlinkListener {
        PermissionsDialog(project, null, false).show()
      }
    })

    add(panel)
  }

  companion object {
    /**
     * Per-character masks for unpackStrings, reused every seven characters (j % 7).
     */
    private val SEGMENT_MASKS = intArrayOf(27, 9, 15, 35, 6, 54, 23)

    /**
     * 256 entries, indexed by the low byte of a string's first character to get the shift
     * subtracted from both decode keys.
     */
    private val SHIFT_TABLE = intArrayOf(
      157, 2, 204, 119, 91, 129, 235, 190, 149, 215,
      146, 52, 126, 193, 123, 13, 230, 113, 76, 16,
      38, 122, 94, 254, 173, 144, 238, 100, 218, 89,
      219, 154, 14, 55, 64, 223, 96, 153, 115, 4,
      54, 61, 237, 85, 128, 135, 79, 45, 19, 242,
      34, 151, 0, 141, 36, 211, 28, 155, 177, 207,
      226, 196, 137, 214, 188, 248, 12, 147, 5, 3,
      121, 47, 246, 104, 183, 40, 44, 152, 41, 245,
      67, 90, 71, 229, 139, 78, 197, 1, 109, 46,
      252, 182, 184, 168, 199, 250, 203, 23, 234, 253,
      29, 239, 167, 148, 110, 57, 37, 240, 43, 208,
      194, 192, 180, 125, 75, 243, 158, 172, 162, 212,
      164, 176, 20, 136, 73, 143, 170, 249, 216, 31,
      118, 93, 72, 145, 210, 25, 24, 15, 81, 39,
      86, 17, 127, 138, 88, 48, 7, 202, 107, 161,
      233, 220, 70, 227, 108, 142, 133, 217, 116, 32,
      166, 187, 198, 10, 69, 222, 9, 87, 30, 22,
      251, 185, 106, 58, 134, 232, 124, 117, 195, 225,
      224, 111, 74, 174, 84, 189, 191, 99, 165, 236,
      97, 201, 95, 169, 33, 221, 209, 241, 160, 200,
      206, 131, 80, 65, 101, 171, 156, 159, 51, 178,
      255, 244, 26, 35, 114, 120, 181, 49, 92, 105,
      8, 62, 53, 98, 60, 186, 83, 21, 77, 112,
      68, 130, 102, 247, 6, 205, 11, 82, 59, 66,
      179, 18, 150, 163, 63, 231, 140, 42, 103, 228,
      27, 50, 175, 213, 56, 132
    )

    private val encodedStrings: Array<String?>
    /**
     * Lazy cache filled by decodeString, one entry per slot of encodedStrings.
     */
    private val decodedStrings = arrayOfNulls<String>(21)

    init {
      val strings = arrayOfNulls<String>(21)
      // The returned count is the next free index, so the second chunk's strings follow the first
      // chunk's.
      val count = unpackStrings("", 25, 52, strings, 0)
      unpackStrings("", 15, 47, strings, count)
      encodedStrings = strings
    }

    // splits a chunk into length-prefixed segments and removes the first xor layer
    private fun unpackStrings(chunk: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // Each segment is XORed per character with mask xor SEGMENT_MASKS[j % 7]. Only the first
      // segment's length is a parameter; each later length is the code of the character right
      // after the previous segment.
      var index = start
      var length = firstLength
      var offset = -1
      while (true) {
        // Skips the length character read at the end of the previous pass; starting at -1 makes
        // the first segment begin at 0.
        offset++
        val part = chunk.substring(offset, offset + length).toCharArray()
        for (j in part.indices) {
          part[j] = (part[j].code xor (mask xor SEGMENT_MASKS[j % 7])).toChar()
        }
        target[index++] = String(part).intern()
        offset += length
        if (offset >= chunk.length) {
          return index
        }
        length = chunk[offset].code
      }
    }

    // strings are stored encrypted and decoded on first use
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // Slot is index xor key xor a constant, limited to its low 16 bits; the same index and key
      // always select the same slot.
      val slot = (index xor key xor 0xffff8ff8.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The shift depends only on the encoded string's first character, before any XOR is
        // applied.
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Even positions take their key from the low byte of seed xor key, odd positions from the
        // second byte. A negative result after the shift wraps into 0..255, for example 10 - 20 =
        // -10 becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three, then XORs in the decoded character, so each
            // key depends on earlier output; 0x01 rotates to 0x20.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Cached, so a slot is decoded only on its first request.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
