/*
 * Converts Swing buttons and action groups in a started host and checks the resulting UI model,
 * mostly through asGuest for that host. All conversions in a test share one lifetime, which is
 * terminated after the test before the host is stopped, so each test's subscriptions end with it.
 * The casts in each test spell out the expected nesting of wrappers around the button model.
 */
package com.jetbrains.rdserver

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeActionButton
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeContextIdBehavior
import com.jetbrains.ide.model.uiautomation.BeMarginControl
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.BeHostRemoteDataContextManager
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import example.Host
import example.asGuest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JButton
import javax.swing.JRootPane
import javax.swing.KeyStroke

class ConversionTest {
  private val host = Host.start()
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun stop() {
    lifetime.terminate()
    Host.stop(host)
  }

  private fun action(text: String) = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) {}
  }

  /**
   * Defaults to tracking in both directions.
   */
  private fun convert(button: JButton, options: TrackOptions = TrackOptions.instance) = asGuest(host) { button.toBeModel(options, lifetime) }

  @Test
  fun `a default button with a border becomes an accept button in a margin and stays in step`() {
    // JBUI.Borders.empty takes top, left, bottom and right, so the margin is expected to read 1,
    // 2, 3, 4 as left, top, right, bottom.
    val ok = JButton("OK").apply { border = JBUI.Borders.empty(2, 1, 4, 3) }
    // Being the root pane's default button is what the accept-button check below relies on.
    JRootPane().apply { contentPane.add(ok); defaultButton = ok }
    var clicks = 0
    ok.addActionListener { clicks++ }
    val margin = convert(ok) as BeMarginControl
    assertEquals(listOf(1, 2, 3, 4), listOf(margin.left, margin.top, margin.right, margin.bottom))
    val model = margin.control as BeButton
    assertEquals(BeCommonBehavior.DIALOG_ACCEPT_BUTTON, model.predefinedBehavior)
    assertEquals("OK", model.label.text.value)
    // A click from the model runs the button's listener once. The enabled checks then go from
    // model to button and from button to model.
    model.click.fire(Unit)
    assertEquals(1, clicks)
    model.enabled.set(false)
    assertFalse(ok.isEnabled)
    ok.isEnabled = true
    assertTrue(model.enabled.value)
  }

  @Test
  fun `a button with a data provider and actions is wrapped in their behaviours`() {
    // With no border, no margin wraps the result, and the outermost control is the action
    // behaviour.
    val cancel = JButton("Cancel").apply { border = null; isEnabled = false }
    DataManager.registerDataProvider(cancel, DataProvider { if (it == "key") "value" else null })
    action("Close").registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke("ESCAPE")), cancel)
    val actionBehavior = convert(cancel) as BeContextActionBehavior
    assertEquals(listOf("Close"), actionBehavior.actions.map { it.action.text })
    assertEquals("Escape", actionBehavior.actions.single().shortcut)
    val contextBehavior = actionBehavior.control as BeContextIdBehavior
    // The manager keeps its contexts in a private field, read by reflection to check that the
    // context id resolves through the registered data provider.
    val contexts = BeHostRemoteDataContextManager::class.java.getDeclaredField("contexts").apply { isAccessible = true }
      .get(BeHostRemoteDataContextManager.getInstance()) as Map<*, *>
    assertEquals("value", (contexts[contextBehavior.contextId] as DataContext).getData("key"))
    val button = contextBehavior.control as BeButton
    // Not a default button, so there is no predefined behaviour, and the disabled state is carried
    // over.
    assertNull(button.predefinedBehavior)
    assertFalse(button.enabled.value)
  }

  @Test
  fun `with tracking off neither side follows the other`() {
    val button = JButton("B").apply { border = null }
    val model = convert(button, TrackOptions(modelChangeTrack = false, componentChangeTrack = false)) as BeButton
    model.enabled.set(false)
    assertTrue(button.isEnabled)
    button.isEnabled = false
    // The model is already false from the set above, so it is the toggle back to true that shows
    // button changes are not followed.
    assertFalse(model.enabled.value)
    button.isEnabled = true
    assertFalse(model.enabled.value)
  }

  @Test
  fun `a non-popup group is flattened and a popup group stays whole`() {
    val a = action("A")
    val popup = DefaultActionGroup("G", true).apply { add(action("G1")) }
    // Four children: A, a separator, the popup group and a plain group holding B.
    val group = DefaultActionGroup(a, Separator(), popup, DefaultActionGroup(action("B")))
    val controls = asGuest(host) { ActionConverterUtil.convertAction(group, "test", DataContext { null }, TrackOptions.instance, lifetime) }
    // The plain group is opened up into B's button, while the popup group stays one button for
    // itself rather than for G1.
    assertEquals(4, controls.size)
    assertSame(a, (controls[0] as BeActionButton).action)
    assertTrue(controls[1] is BeSeparator)
    assertSame(popup, (controls[2] as BeActionButton).action)
    assertEquals("B", (controls[3] as BeActionButton).label.text.value)
  }

  @Test
  fun `actions are mapped through the client's action manager, dropping those it cannot map`() {
    // Of the two actions, only the one with text is expected back.
    val beActions = asGuest(host) { ActionConverterUtil.actionsToBeActions(listOf(action("A"), action("")), lifetime) }
    assertEquals(listOf("A"), beActions.map { it.text })
  }
}
