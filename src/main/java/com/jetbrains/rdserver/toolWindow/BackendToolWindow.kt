/*
 * Implements ToolWindowEx for a tool window whose anchor, split mode, visibility, icon and stripe
 * title are read from a BeToolWindow model, while most setters do nothing. Show, hide, activate,
 * remove and isActive delegate to the project's ToolWindowManager, cast to
 * BackendServerToolWindowManager, with each call run under this window's ClientId. An optional
 * ToolWindowFactory is used lazily: init asks it for availability and runs its init once, and its
 * content is created once, on the first getContentManager or createContentIfNeeded call. Callbacks
 * passed to show, hide and setAvailable are queued with invokeLater rather than run inline.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toIdeaIcon
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.Rectangle
import java.awt.event.InputEvent
import javax.swing.Icon
import javax.swing.JComponent

class BackendToolWindow(
  private val id: String,
  val clientId: ClientId,
  private val _project: Project,
  private val model: BeToolWindow,
  private val toolWindowFactory: ToolWindowFactory?
) : ToolWindowEx {
  /**
   * Parent disposable for the window; the content manager is registered under it in init, so
   * disposing it also disposes the content manager and makes isDisposed return true.
   */
  private val disposable = Disposer.newDisposable()
  private val contentManager = BackendContentManager(this)
  private val decorator = BackendToolwindowHeaderDecorator()
  /**
   * Starts as true and changes only through setAvailable.
   */
  private var available: Boolean = true
  /**
   * Set once and never reset, so init runs its factory calls at most once.
   */
  private var initialized: Boolean = false
  /**
   * Set before the factory builds content and never reset; getContentManagerIfCreated reads it to
   * decide between the manager and null.
   */
  private var contentCreated: Boolean = false

  init {
    Disposer.register(disposable, contentManager)
  }

  /**
   * Looked up on each access rather than cached; the cast throws ClassCastException if the
   * project's manager is of another type.
   */
  private val toolWindowManager: BackendServerToolWindowManager
    get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

  /**
   * Availability is set before factory.init, so a false result from shouldBeAvailable hides the
   * window through setAvailable before the factory's init runs.
   */
  internal fun init() {
    if (initialized) return
    initialized = true
    toolWindowFactory?.let { factory ->
      runWithClientId {
        setAvailable(factory.shouldBeAvailable(project))
        factory.init(this)
      }
    }
  }

  internal fun createContentIfNeeded() {
    if (contentCreated) return
    // The flag is set before the factory runs, so a getContentManager call made from inside
    // createToolWindowContent returns the manager instead of recursing.
    contentCreated = true
    toolWindowFactory?.let { factory ->
      runWithClientId {
        factory.createToolWindowContent(project, this)
      }
    }
  }

  // Runs the block on behalf of this tool window's client
  private fun runWithClientId(block: () -> Unit) {
    ClientId.withClientId(clientId, block)
  }

  override fun getId(): String {
    return id
  }

  override fun getDisposable(): Disposable {
    return disposable
  }

  override fun getProject(): Project {
    return _project
  }

  override fun isDisposed(): Boolean {
    return Disposer.isDisposed(disposable)
  }

  override fun getComponent(): JComponent {
    return contentManager.component
  }

  override fun getContentManager(): ContentManager {
    // Reading the content manager has a side effect: it triggers factory content creation on first
    // use.
    createContentIfNeeded()
    return contentManager
  }

  /**
   * Returns null until content has been created and, unlike getContentManager, never triggers
   * creation.
   */
  override fun getContentManagerIfCreated(): ContentManager? {
    return if (contentCreated) contentManager else null
  }

  override fun getDecorator(): InternalDecorator {
    return decorator
  }

  override fun getAnchor(): ToolWindowAnchor {
    return model.position.toIdeaAnchor()
  }

  override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {
  }

  override fun canCloseContents(): Boolean {
    return model.canCloseContents
  }

  override fun isSplitMode(): Boolean {
    return model.sideTool
  }

  override fun setSplitMode(isSideTool: Boolean, runnable: Runnable?) {
  }

  override fun getReady(requestor: Any): ActionCallback {
    return ActionCallback.DONE
  }

  override fun isVisible(): Boolean {
    // A model with no state value counts as Hidden, so the window is visible only once the model
    // holds a non-Hidden state.
    return model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
  }

  override fun isActive(): Boolean {
    // A hidden window is never active, so the manager is queried only when visible.
    if (!isVisible) return false
    return runWithClientIdResult {
      toolWindowManager.isActiveToolWindow(id)
    }
  }

  override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
    runWithClientId {
      // The runnable is handed straight to the manager instead of being queued through callLater.
      toolWindowManager.activateToolWindow(id, runnable, false)
    }
  }

  override fun show(runnable: Runnable?) {
    runWithClientId {
      toolWindowManager.showToolWindow(id)
    }
    // The manager call completes synchronously; the runnable is only posted afterwards and runs on
    // a later event.
    callLater(runnable)
  }

  override fun hide(runnable: Runnable?) {
    runWithClientId {
      toolWindowManager.hideToolWindow(id, false)
    }
    callLater(runnable)
  }

  override fun remove() {
    runWithClientId {
      toolWindowManager.unregisterToolWindow(id)
    }
  }

  override fun isAutoHide(): Boolean {
    return false
  }

  override fun setAutoHide(value: Boolean) {
  }

  override fun getType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun setType(type: ToolWindowType, runnable: Runnable?) {
  }

  override fun getInternalType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun getIcon(): Icon? {
    val iconModel = model.title.icon.value ?: return null
    return iconModel.toIdeaIcon(project)
  }

  override fun setIcon(icon: Icon) {
  }

  override fun getTitle(): String? {
    // Uses getContentManager, so asking for the title can create the factory's content; there is
    // no title while nothing is selected.
    val selected = getContentManager().getSelectedContent() ?: return null
    return selected.getDisplayName()
  }

  override fun setTitle(title: String?) {
  }

  override fun getStripeTitle(): String {
    return model.title.text.value
  }

  override fun setStripeTitle(title: String) {
  }

  override fun isAvailable(): Boolean {
    return available
  }

  override fun setAvailable(value: Boolean) {
    setAvailable(value, null)
  }

  /**
   * The runnable is queued on every path. Only a change to false acts: with available true,
   * setAvailable(false, r) stores false, hides the window, then queues r. Changing to true only
   * flips the flag and does not show the window.
   */
  override fun setAvailable(value: Boolean, runnable: Runnable?) {
    if (available == value) {
      callLater(runnable)
      return
    }
    available = value
    if (value) {
      callLater(runnable)
      return
    }
    toolWindowManager.hideToolWindow(id, false)
    callLater(runnable)
  }

  override fun setContentUiType(type: ToolWindowContentUiType, runnable: Runnable?) {
  }

  override fun setDefaultContentUiType(type: ToolWindowContentUiType) {
  }

  override fun getContentUiType(): ToolWindowContentUiType {
    return ToolWindowContentUiType.TABBED
  }

  override fun installWatcher(contentManager: ContentManager) {
    // Registers the watcher with this window as its owner for the given content manager.
    ContentManagerWatcher.watchContentManager(this, contentManager)
  }

  override fun addContentManagerListener(contentManagerListener: ContentManagerListener) {
    contentManager.addContentManagerListener(contentManagerListener)
  }

  override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {
  }

  override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {
  }

  override fun isShowStripeButton(): Boolean {
    return true
  }

  override fun setShowStripeButton(value: Boolean) {
  }

  override fun showContentPopup(inputEvent: InputEvent) {
  }

  override fun setTitleActions(actions: List<AnAction?>) {
  }

  override fun stretchWidth(value: Int) {
  }

  override fun stretchHeight(value: Int) {
  }

  override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
  }

  override fun setTabActions(vararg actions: AnAction) {
  }

  override fun setTabDoubleClickActions(actions: List<AnAction>) {
  }

  /**
   * Same as runWithClientId, but returns the block's value; used by isActive.
   */
  private fun <T> runWithClientIdResult(block: () -> T): T {
    return ClientId.withClientId(clientId, block)
  }

  private fun callLater(runnable: Runnable?) {
    // A null runnable is skipped; any other is posted to the application's event queue, so it runs
    // after the current call returns.
    if (runnable != null) {
      ApplicationManager.getApplication().invokeLater(runnable)
    }
  }
}
