// Stand-in for the host IDE's application: services of the application level and work queued on the Swing event thread.
package com.intellij.openapi.application.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

class ApplicationImpl(private val headless: Boolean = GraphicsEnvironment.isHeadless()) : ComponentManagerImpl(null), Application {
  private val listeners = CopyOnWriteArrayList<ApplicationListener>()

  init {
    PluginDescriptorLoader.registerApplicationPart(this)
  }

  // Queued work runs under the client that queued it
  override fun invokeLater(runnable: Runnable) {
    val clientId = ClientId.current
    SwingUtilities.invokeLater { ClientId.withClientId(clientId) { runnable.run() } }
  }

  /**
   * The modality state is ignored here, while the IDE's application holds the work until that
   * modality allows it.
   */
  override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run()
    else {
      val clientId = ClientId.current
      SwingUtilities.invokeAndWait { ClientId.withClientId(clientId) { runnable.run() } }
    }
  }

  override fun isDispatchThread(): Boolean = SwingUtilities.isEventDispatchThread()

  override fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }

  override fun isHeadlessEnvironment(): Boolean = headless

  /**
   * These flags are always false in this stub, while the IDE's application derives them at
   * startup.
   */
  override fun isUnitTestMode(): Boolean = false

  override fun isInternal(): Boolean = false

  override fun isEAP(): Boolean = false

  override fun addApplicationListener(listener: ApplicationListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }
}
