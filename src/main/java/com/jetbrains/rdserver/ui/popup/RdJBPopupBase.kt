/*
 * Presents a JBPopup on a remote client by publishing an RdPopupMenuModel into the shared
 * PopupInteractionModel.popups map under a per-instance id, instead of opening a local Swing
 * window. Every show overload ends in the private show(context, component). That method builds the
 * model from items the subclass supplies, routes execute and selection events back to the abstract
 * handlers, notifies listeners and registers the model. Removing the map entry ends its lifetime
 * and triggers cancel(), which reports the ok flag to listeners and disposes the popup. The
 * isShown flag gates show, updateItems, setCaption and isDisposed, while members with no remote
 * counterpart log notImplementedMessage or do nothing.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBPoint
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.popups.PopupInteractionModel
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupWindowContextBase
import com.jetbrains.ide.model.popups.RdScreenPositionPopupWindowContext
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdserver.actions.GuestPoint
import com.jetbrains.rdserver.htmlToRichText
import com.jetbrains.rdserver.unattendedHost.isProjected

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Subclasses provide the rows through createPopupModelItems and react through handleExecuteItem
 * and handleSelectedItem. A null cancelCallback means canClose always allows closing.
 */
abstract class RdJBPopupBase(
  private val popupInteractionModel: PopupInteractionModel,
  private val title: String?,
  private val cancelCallback: Computable<Boolean>?,
) : JBPopup {
  /**
   * A CopyOnWriteArrayList lets listeners be added or removed while show or cancel iterate over
   * them.
   */
  private val listeners: MutableList<JBPopupListener> = CopyOnWriteArrayList()
  private var finalRunnable: Runnable? = null
  /**
   * The shared atomic counter gives each instance a distinct key in popupInteractionModel.popups;
   * the first id is 1.
   */
  private val popupId = idCounter.incrementAndGet()
  /**
   * This value is read only when show builds the model, so calling setAdText after show never
   * reaches the client.
   */
  private var adText: String? = null
  /**
   * Only closeOk sets this flag, and cancel passes it to onClosed.
   */
  private var okStatus: Boolean = false

  /**
   * This flag is true from the end of a successful show until cancel passes canClose.
   */
  private var isShown: Boolean = false

  companion object {
    // Per-position XOR keys used when unpacking the string table
    private val SEGMENT_KEYS = intArrayOf(21, 67, 42, 88, 111, 97, 4)

    // Substitution table deriving the per-string key from its first char
    private val STRING_KEY_TABLE = intArrayOf(
      92, 16, 243, 186, 25, 194, 115, 24, 228, 61,
      249, 118, 81, 198, 1, 142, 76, 160, 125, 126,
      222, 68, 110, 181, 94, 26, 158, 62, 235, 182,
      32, 57, 159, 33, 58, 138, 10, 210, 173, 48,
      211, 233, 166, 43, 183, 55, 236, 168, 244, 88,
      45, 108, 97, 109, 67, 171, 36, 119, 93, 127,
      12, 78, 189, 153, 240, 75, 66, 165, 106, 95,
      107, 192, 231, 34, 143, 213, 238, 252, 225, 121,
      73, 91, 35, 201, 50, 151, 134, 234, 84, 70,
      17, 246, 104, 8, 18, 223, 54, 167, 147, 227,
      3, 38, 255, 100, 112, 20, 74, 129, 254, 82,
      176, 204, 37, 221, 237, 30, 214, 114, 83, 52,
      87, 247, 39, 23, 175, 199, 124, 31, 220, 172,
      137, 200, 241, 79, 149, 245, 0, 9, 207, 120,
      193, 22, 133, 60, 248, 49, 226, 187, 71, 7,
      150, 232, 21, 105, 217, 130, 185, 178, 101, 15,
      136, 197, 154, 164, 251, 191, 224, 103, 64, 152,
      155, 111, 242, 163, 215, 162, 6, 148, 202, 29,
      11, 157, 28, 47, 203, 117, 161, 230, 128, 5,
      96, 53, 2, 145, 122, 239, 89, 190, 113, 80,
      102, 156, 44, 77, 131, 116, 229, 132, 41, 99,
      209, 179, 4, 188, 98, 177, 140, 180, 196, 13,
      253, 51, 184, 174, 144, 141, 250, 146, 216, 27,
      208, 86, 212, 123, 19, 206, 56, 65, 195, 46,
      42, 90, 59, 218, 219, 63, 69, 85, 14, 135,
      72, 205, 139, 40, 170, 169
    )

    /**
     * Companion initializers run in declaration order, so this table and the cache below exist
     * before notImplementedMessage is decoded.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * This cache is filled lazily by decryptString and uses the same slot indexes as
     * encryptedStrings.
     */
    private val decryptedStrings = arrayOfNulls<String>(26)

    /**
     * This is the shared message logged by every JBPopup member that this class does not support,
     * and it is decoded once at class initialization.
     */
    @JvmField
    val notImplementedMessage: String = decryptString(-766404662, -766402703, 57487370850502L.toInt())

    private val idCounter = AtomicInteger()
    private val logger = Logger.getInstance(RdJBPopupBase::class.java)

    /**
     * Each block is split into segments: the first segment has the given length, and each later
     * segment is preceded by one char whose code is its length. Each char is XORed with blockKey
     * xor SEGMENT_KEYS[i % 7], where i is the char's position within its segment, and the interned
     * result fills the next slot.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(26)
      var count = 0
      // Two packed blocks of length-prefixed segments, each with its own key
      for ((block, firstLength, blockKey) in listOf(Triple("", 19, 25), Triple("", 33, 60))) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = block.substring(position, position + length).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (blockKey xor SEGMENT_KEYS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += length
          if (position >= block.length) break
          length = block[position].code
          position++
        }
      }
      return strings
    }

    private fun decryptString(selector: Int, keySeed: Int, salt: Int): String {
      // The slot is selector xor salt xor 0x715, masked to 16 bits, and it must name a filled slot
      // below 26.
      val index = (selector xor salt xor 0x715) and 0xffff
      // Each slot is decoded at most once; later calls return the cached string.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The first char, before decoding, picks the offset that is subtracted from both starting
      // keys.
      val base = STRING_KEY_TABLE[chars[0].code and 0xff]
      val mixed = keySeed xor salt
      // Even positions use the low byte of keySeed xor salt and odd positions use the second byte,
      // each minus the offset and wrapped into 0..255. For example, a low byte of 10 and an offset
      // of 30 give -20, which wraps to 236.
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within one byte and then XORed with the char just
          // decoded, so each key depends on all earlier chars at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      decryptedStrings[index] = decrypted
      return decrypted
    }
  }

  private fun show(context: RdPopupWindowContextBase = RdDefaultPopupWindowContext(), component: Component? = null) {
    // Showing twice throws IllegalArgumentException from require.
    require(!isShown) { decryptString(-1459202310 - -26107, 1459202310 - 28028, 113656260377568L.toInt()) }
    val popupMenuModel = RdPopupMenuModel(emptyList(), context, adText, false, false)
    if (title != null) {
      updateTitle(popupMenuModel, title)
    }
    val modelItems = createPopupModelItems()
    // With no items, show returns before setting isShown or publishing anything, so the popup
    // stays invisible and can be shown again.
    if (modelItems.isEmpty()) {
      return
    }
    popupMenuModel.items.set(RdPopupMenuModelItems(modelItems, 0, 0))
    // Executing an item is scheduled with EdtScheduler.AnyModality.
    popupMenuModel.executeItem.set(null, EdtScheduler.AnyModality) { doExecuteItem(it, component) }
    // The selection subscription and the map view below are bound to this lifetime.
    val nestedLifetime = defineNestedLifetime()
    popupMenuModel.selectedItem.adviseNotNull(nestedLifetime) {
      // Selections without an itemId are ignored.
      val id = it.itemId ?: return@adviseNotNull
      handleSelectedItem(id)
    }
    // Listeners get beforeShown before the model reaches the client.
    for (listener in listeners) {
      listener.beforeShown(LightweightWindowEvent(this))
    }
    popupInteractionModel.popups[popupId] = popupMenuModel
    popupInteractionModel.popups.view(nestedLifetime) { popupLifetime, id, _ ->
      if (id == popupId) {
        // When this entry leaves the map, cancel runs, but only if the popup is still marked
        // shown.
        popupLifetime.onTermination { if (isShown) cancel() }
      }
    }
    isShown = true
  }

  override fun showUnderneathOf(aComponent: Component) {
    // The anchor is 2 scaled pixels from the component's left edge, at its bottom.
    val point = RelativePoint(aComponent, Point(JBUIScale.scale(2), aComponent.height))
    this.show(point)
  }

  /**
   * This overload and the other overloads that call show() with no arguments ignore their
   * arguments and use the default window context.
   */
  override fun showInBestPositionFor(dataContext: DataContext) {
    show()
  }

  override fun showInBestPositionFor(editor: Editor) {
    show()
  }

  override fun showInCenterOf(aComponent: Component) {
    show()
  }

  override fun show(point: RelativePoint) {
    val screenPoint = point.screenPoint
    val component = point.component
    // The context is chosen in this order: the component's popupContextKey client property, then
    // screen coordinates if the component is projected, then the coordinates of a GuestPoint, and
    // otherwise the default context.
    val context = UIUtil.getClientProperty(component, popupContextKey)
                  ?: if (point.component.isProjected()) RdScreenPositionPopupWindowContext(
      screenPoint.x,
      screenPoint.y
    )
                  else if (point.originalPoint is GuestPoint) {
                    val guestPoint = point.originalPoint as GuestPoint
                    RdScreenPositionPopupWindowContext(guestPoint.x, guestPoint.y)
                  }
                  else RdDefaultPopupWindowContext()
    show(context, component)
  }

  override fun show(owner: Component) {
    show()
  }

  override fun showInScreenCoordinates(owner: Component, point: Point) {
    show()
  }

  override fun showInFocusCenter() {
    show()
  }

  override fun showCenteredInCurrentWindow(project: Project) {
    show()
  }

  /**
   * finalRunnable runs after handleExecuteItem whether it succeeds or throws. If both fail, the
   * runnable's error is attached as suppressed and the handler's exception propagates.
   */
  private fun doExecuteItem(index: Int, component: Component?): Boolean {
    try {
      handleExecuteItem(index, component)
    }
    catch (e: Throwable) {
      try {
        finalRunnable?.run()
      }
      catch (suppressed: Throwable) {
        e.addSuppressed(suppressed)
      }
      throw e
    }
    finalRunnable?.run()

    return true
  }

  protected abstract fun handleExecuteItem(index: Int, component: Component?)

  private fun updateTitle(popupMenuModel: RdPopupMenuModel, title: String) {
    popupMenuModel.toolbar.caption.set(BeRichText(false).also { it.text.set(htmlToRichText(title)) })
  }

  protected fun updateItems() {
    // Before show, or once the map entry is gone, the call does nothing; otherwise the whole item
    // list is rebuilt and replaced.
    if (!isShown) return
    val popupMenuModel = popupInteractionModel.popups[popupId] ?: return
    popupMenuModel.items.set(RdPopupMenuModelItems(createPopupModelItems(), 0, 0))
  }

  protected abstract fun createPopupModelItems(): List<RdPopupMenuModelItem>
  protected abstract fun handleSelectedItem(index: Int)

  override fun setFinalRunnable(finalRunnable: Runnable?) {
    this.finalRunnable = finalRunnable
  }

  override fun getOwner(): Component? = null

  /**
   * Before show this returns false; after show the result depends only on whether the map still
   * holds this popup's entry.
   */
  override fun isDisposed(): Boolean {
    if (!isShown) {
      return false
    }
    return popupInteractionModel.popups[popupId] == null
  }

  override fun isVisible(): Boolean = isShown

  override fun setCaption(title: String) {
    // Before show the call is ignored; the constructor title is the one applied when the popup is
    // shown.
    if (!isShown) {
      return
    }
    val popupMenuModel = popupInteractionModel.popups[popupId] ?: return
    updateTitle(popupMenuModel, title)
  }

  override fun setAdText(s: String?, alignment: Int) {
    // The alignment is ignored.
    adText = s
  }

  override fun setUiVisible(uiVisible: Boolean) {
    logger.error { notImplementedMessage }
  }

  override fun addListener(listener: JBPopupListener) {
    // The listener is inserted at the front, so the newest listener is notified first.
    listeners.add(0, listener)
  }

  override fun removeListener(listener: JBPopupListener) {
    listeners.remove(listener)
  }

  override fun <T> getUserData(userDataClass: Class<T>): T? {
    logger.error { notImplementedMessage }
    return null
  }

  override fun setDataProvider(dataProvider: DataProvider) {
    logger.error { notImplementedMessage }
  }

  override fun dispose() {

  }

  override fun isFocused(): Boolean {
    logger.error { notImplementedMessage }
    return false
  }

  override fun isNativePopup(): Boolean {
    logger.error { notImplementedMessage }
    return false
  }

  /**
   * The same empty panel is created lazily and returned on every call.
   */
  private val emptyContent by lazy { JPanel() }
  override fun getContent(): JComponent {
    return emptyContent
  }
  override fun moveToFitScreen() {
    // Nothing to do here
  }

  override fun setMinimumSize(size: Dimension?) {
    // Nothing to do here
  }

  override fun setSize(size: Dimension) {
    // Nothing to do here
  }

  override fun setRequestFocus(requestFocus: Boolean) {
    // Nothing to do here
  }

  override fun canClose(): Boolean {
    // A null callback allows closing; otherwise the callback's result decides.
    val callback = cancelCallback ?: return true
    return callback.compute()
  }

  override fun isPersistent(): Boolean {
    logger.error { notImplementedMessage }
    return false
  }

  override fun cancel() {
    // When canClose refuses, the popup stays shown and listeners are not notified.
    if (!canClose()) {
      return;
    }

    // isShown is cleared before onClosed, so listeners already see isVisible() as false.
    isShown = false

    for (listener in listeners) {
      listener.onClosed(LightweightWindowEvent(this, okStatus))
    }
    Disposer.dispose(this)
  }

  override fun closeOk(e: InputEvent?) {
    // The flag is set before cancel so onClosed receives true; if cancel is vetoed, the flag stays
    // true for a later cancel.
    setOk(true);
    cancel();
  }

  private fun setOk(ok: Boolean) {
    this.okStatus = ok
  }

  override fun pack(width: Boolean, height: Boolean) {
    // Nothing to do here
  }

  override fun isCancelKeyEnabled(): Boolean {
    logger.error { notImplementedMessage }
    return false
  }

  override fun getBestPositionFor(dataContext: DataContext): Point {
    logger.error { notImplementedMessage }
    return JBPoint(0, 0)
  }

  override fun cancel(e: InputEvent?) {
    // This overload only logs and does not close the popup, unlike cancel().
    logger.error { notImplementedMessage }
  }

  override fun getSize(): Dimension {
    // The size is constant and does not depend on the items.
    return Dimension(100, 100)
  }

  override fun getLocationOnScreen(): Point {
    return Point(200, 200)
  }

  override fun isModalContext(): Boolean {
    logger.error { notImplementedMessage }
    return false
  }

  override fun setLocation(screenPoint: Point) {
    // Nothing to do here
  }

  override fun dispatchKeyEvent(e: KeyEvent): Boolean {
    logger.error { notImplementedMessage }
    return false
  }
}
