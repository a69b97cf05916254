/*
 * Tests which host popups are moved into a guest's UI model, held by the session's
 * BackendPopupModelHost, and which stay on the host. A popup shown inside asGuest is expected to
 * appear as an entry in guestUi whose content is, or contains, a BeTreeGrid, and to stay invisible
 * on the host. Popups of another session, combo box popups and action group popups stay visible on
 * the host, and a combo box is placed by its registered anchor. The chooser tests drive the grid
 * by setting a line's selection and firing mouseClicked, then read the items collected in chosen.
 */
package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.popup.BackendBePopupChooserBuilder
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import example.Host
import example.asGuest
import example.onEdt
import example.rows
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.DefaultTableModel

class PopupsTest {
  private val host = Host.start()
  private val guestUi = host.session.service<BackendPopupModelHost>().uiModel
  private val chosen = mutableListOf<Any?>()

  @AfterEach
  fun stop() = Host.stop(host)

  private fun step() = BaseListPopupStep("Actions", listOf("Run", "Debug", "Profile"))

  /**
   * The grid may be the popup content itself or nested in it; single() fails unless there is
   * exactly one popup and, when nested, exactly one grid.
   */
  private fun grid() = guestUi.popups.single().content.let { it as? BeTreeGrid ?: it.descendantsOfType<BeTreeGrid>().single() }

  @Test
  fun `a guest's list popup is shown in the guest's UI model`() = onEdt {
    val popup = ListPopupImpl(host.project, step())
    asGuest(host) { popup.showInFocusCenter() }
    // The host copy stays hidden, and the step's three values become one-cell rows in the guest's
    // grid.
    assertFalse(popup.isVisible)
    assertEquals("Actions", guestUi.popups.single().title)
    assertEquals(listOf(listOf("Run"), listOf("Debug"), listOf("Profile")), rows(grid()))
  }

  @Test
  fun `other sessions' popups, combo boxes and action groups are left to the host`() = onEdt {
    // A second client with its own app and project sessions is registered, so a popup can be shown
    // for a client other than the test's guest.
    val otherId = ClientId("guest-2")
    val otherApp = ClientAppSessionImpl(otherId, host.application)
    val other = ClientProjectSessionImpl(otherId, host.project, otherApp)
    ClientSessionsManager.getInstance(host.project).registerSession(other, other)
    val popups = listOf(ListPopupImpl(host.project, step()), ComboBoxPopup(host.project, step()), PopupFactoryImpl.ActionGroupPopup(host.project, step()))
    ClientId.withClientId(otherId) { popups[0].showInFocusCenter() }
    // The combo box and the action group are shown as the guest, yet, like the other client's
    // list, they are expected to stay visible on the host with nothing sent to guestUi.
    asGuest(host) { popups[1].showInFocusCenter(); popups[2].showInFocusCenter() }
    assertTrue(popups.all { it.isVisible })
    assertTrue(guestUi.popups.isEmpty())
  }

  @Test
  fun `a popup left to the host is moved to its anchor's place on the client screen`() = onEdt {
    val anchor = JPanel().apply { add(JPanel()) }
    // With the anchor registered at (500, 300) and the popup shown at (5, 7) relative to the
    // anchor's child, the expected screen point is (505, 307).
    BackendClientComponentHost.getInstance().registerAnchor(anchor, Point(500, 300), Lifetime.Eternal)
    val combo = ComboBoxPopup(host.project, step())
    asGuest(host) { combo.show(RelativePoint(anchor.getComponent(0), Point(5, 7))) }
    assertEquals(Point(505, 307), combo.locationOnScreen)
  }

  /**
   * Builds the chooser directly over a table or a list, with a title, a chosen callback feeding
   * chosen, and the close-on-enter flag. Anything that is not a JTable is cast to JList, and a
   * non-list fails that cast.
   */
  private fun chooser(component: Any, closeOnEnter: Boolean = true) = when (component) {
    is JTable -> BackendBePopupChooserBuilder<Any>(null, component)
    else -> @Suppress("UNCHECKED_CAST") BackendBePopupChooserBuilder(null, component as JList<Any>)
  }.apply {
    setTitle("Pick one")
    setItemChosenCallback { chosen.add(it) }
    setCloseOnEnter(closeOnEnter)
  }.createPopup()

  @Test
  fun `a chooser shows its list, and a click chooses the selected item and closes it`() = onEdt {
    val selected = mutableListOf<String>()
    // Goes through JBPopupFactory rather than the helper above; the result still lands in the
    // guest's model.
    val builder = JBPopupFactory.getInstance().createPopupChooserBuilder(listOf("alpha", "beta", "gamma"))
    builder.setTitle("Pick one")
    builder.setItemSelectedCallback { selected.add(it) }
    builder.setItemChosenCallback { chosen.add(it) }
    val popup = builder.createPopup()
    asGuest(host) { popup.showInFocusCenter() }
    assertEquals("Pick one", guestUi.popups.single().title)
    val grid = grid()
    // A list chooser is expected to filter automatically in speed search, while the table chooser
    // below highlights.
    assertEquals(BeSpeedSearch.ENABLED_FILTER_AUTO, grid.configuration.speedSearch.valueOrNull)
    val model = guestUi.popups.single()
    // Selecting the second line and clicking picks "beta" for both callbacks, sets the model's
    // result to OK, closes the popup and removes it from guestUi.
    grid.fakeRoot.children[1].isSelected.set(true)
    grid.mouseClicked.fire(Unit)
    assertEquals(listOf("beta"), selected)
    assertEquals(listOf<Any?>("beta"), chosen)
    assertEquals(DialogResult.OK, model.result.valueOrNull)
    assertFalse(popup.isVisible)
    assertTrue(guestUi.popups.isEmpty())
  }

  @Test
  fun `without close on enter a click chooses and the popup stays`() = onEdt {
    // With close on enter off, the click still chooses "alpha" but the popup stays visible.
    val popup = chooser(JList(arrayOf("alpha", "beta")), closeOnEnter = false)
    asGuest(host) { popup.showInFocusCenter() }
    grid().fakeRoot.children[0].isSelected.set(true)
    grid().mouseClicked.fire(Unit)
    assertEquals(listOf<Any?>("alpha"), chosen)
    assertTrue(popup.isVisible)
  }

  @Test
  fun `a chooser over a table shows its rows and chooses the first column`() = onEdt {
    // Two rows with a name and a number; each cell comes out as text, so 1 and 2 read as "1" and
    // "2".
    val popup = chooser(JTable(DefaultTableModel(arrayOf<Array<Any>>(arrayOf("x", 1), arrayOf("y", 2)), arrayOf("name", "n"))))
    asGuest(host) { popup.showInFocusCenter() }
    val grid = grid()
    assertEquals(listOf(listOf("x", "1"), listOf("y", "2")), rows(grid))
    assertEquals(BeSpeedSearch.ENABLED_HIGHLIGHT, grid.configuration.speedSearch.valueOrNull)
    grid.fakeRoot.children[1].isSelected.set(true)
    // Clicking the second row chooses the value in its first column, "y".
    grid.mouseClicked.fire(Unit)
    assertEquals(listOf<Any?>("y"), chosen)
  }
}
