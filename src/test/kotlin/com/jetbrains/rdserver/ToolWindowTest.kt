/*
 * Tests BackendServerToolWindowManager and the BackendToolWindow it registers for a guest. open
 * registers a "Notes" window for the guest with a shared BeToolWindow model and a factory that
 * counts content creation and adds one "Today" content. The tests drive show, activate, hide,
 * availability and removal as the guest, then read back the model state and the window's flags.
 * Callbacks passed to show and setAvailable are collected in callbacks and checked only from a
 * later onEdt block.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindow
import example.Host
import example.asGuest
import example.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel

class ToolWindowTest {
  private val host = Host.start()
  private val manager = ToolWindowManager.getInstance(host.project) as BackendServerToolWindowManager
  /**
   * The manager is expected to write the window's state into this model; the tests read it back
   * after show.
   */
  private val model = BeToolWindow(BeToolWindowTitle("Notes", null), BeToolWindowPosition.Right, true, false)
  private var contentsCreated = 0
  private val callbacks = mutableListOf<String>()

  @AfterEach
  fun stop() = Host.stop(host)

  /**
   * Registers as the guest and returns the window; available is what the factory's
   * shouldBeAvailable reports.
   */
  private fun open(available: Boolean = true): BackendToolWindow = asGuest(host) {
    manager.registerToolWindow("Notes", host.guestId, model, object : ToolWindowFactory {
      override fun shouldBeAvailable(project: Project): Boolean = available
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        contentsCreated++
        val contents = toolWindow.contentManager
        contents.addContent(contents.factory.createContent(JLabel("today"), "Today", false))
      }
    })
  }

  @Test
  fun `a tool window is shown, activated, hidden and removed through the manager`() = onEdt {
    val window = open()
    asGuest(host) {
      assertFalse(window.isVisible)
      window.show { callbacks.add("shown") }
      assertEquals(BeToolWindowState.Shown, model.state.valueOrNull)
      window.activate(null, true, false)
      assertTrue(window.isActive)
      // The title is expected to be the content's name, "Today", while the stripe title keeps the
      // registered "Notes".
      assertEquals("Today", window.title)
      assertEquals("Notes", window.stripeTitle)
      window.hide(null)
      assertFalse(window.isVisible)
      window.show(null)
      // After a second show, turning availability off hides the window.
      window.setAvailable(false)
      assertFalse(window.isVisible)
      window.remove()
      assertNull(manager.getToolWindow("Notes"))
    }
    // The show callback has not run by the end of this block; callbacks are queued, as the next
    // test shows.
    assertEquals(emptyList<String>(), callbacks)
  }

  @Test
  fun `callbacks run later on the event thread`() {
    onEdt { asGuest(host) { open().show { callbacks.add("shown") } } }
    // The callback only appears when checked in a second onEdt block.
    onEdt { assertEquals(listOf("shown"), callbacks) }
  }

  @Test
  fun `content is created once and only on demand`() = onEdt {
    val window = open()
    // Registering creates no content; the first contentManager access builds it and the second
    // reuses it.
    assertEquals(0, contentsCreated)
    assertNull(window.contentManagerIfCreated)
    window.contentManager
    window.contentManager
    assertEquals(1, contentsCreated)
  }

  @Test
  fun `availability comes from the factory and the same value only runs the callback`() {
    onEdt {
      val window = open(available = false)
      // The false availability comes from the factory's shouldBeAvailable.
      assertFalse(window.isAvailable)
      asGuest(host) {
        window.show(null)
        // Setting the same value again leaves the state Shown and only queues the callback, which
        // the next onEdt block sees.
        window.setAvailable(false) { callbacks.add("same") }
      }
      assertEquals(BeToolWindowState.Shown, model.state.valueOrNull)
    }
    onEdt { assertEquals(listOf("same"), callbacks) }
  }
}
