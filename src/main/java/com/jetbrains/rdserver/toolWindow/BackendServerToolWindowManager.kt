package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState

/**
 * The project's tool window manager on the backend: each client has its own tool windows, shown on the client
 * through their models; calls work on the current client's windows.
 */
class BackendServerToolWindowManager(private val project: Project) : ToolWindowManager() {
  private class Entry(val window: BackendToolWindow, val model: BeToolWindow)

  private val entries = HashMap<Pair<ClientId, String>, Entry>()

  /** Opens the client's tool window over its model. */
  fun registerToolWindow(id: String, clientId: ClientId, model: BeToolWindow, factory: ToolWindowFactory?): BackendToolWindow {
    val window = BackendToolWindow(id, clientId, project, model, factory)
    synchronized(entries) { entries[clientId to id] = Entry(window, model) }
    window.init()
    return window
  }

  private fun entry(id: String): Entry? = synchronized(entries) { entries[ClientId.current to id] }

  override fun getToolWindow(id: String): ToolWindow? = entry(id)?.window

  override fun showToolWindow(id: String) {
    val model = entry(id)?.model ?: return
    if (model.state.valueOrNull != BeToolWindowState.Active) model.state.set(BeToolWindowState.Shown)
  }

  override fun hideToolWindow(id: String, hideSide: Boolean) {
    entry(id)?.model?.state?.set(BeToolWindowState.Hidden)
  }

  /** Makes the window the client's active one; the client's window active before is left shown. */
  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    val model = entry(id)?.model ?: return
    val clientId = ClientId.current
    synchronized(entries) { entries.filterKeys { it.first == clientId }.values.map { it.model } }
      .filter { it !== model && it.state.valueOrNull == BeToolWindowState.Active }
      .forEach { it.state.set(BeToolWindowState.Shown) }
    model.state.set(BeToolWindowState.Active)
    if (runnable != null) ApplicationManager.getApplication().invokeLater(runnable)
  }

  override fun isActiveToolWindow(id: String): Boolean = entry(id)?.model?.state?.valueOrNull == BeToolWindowState.Active

  override fun unregisterToolWindow(id: String) {
    val entry = synchronized(entries) { entries.remove(ClientId.current to id) } ?: return
    entry.model.state.set(BeToolWindowState.Hidden)
    Disposer.dispose(entry.window.disposable)
  }
}
