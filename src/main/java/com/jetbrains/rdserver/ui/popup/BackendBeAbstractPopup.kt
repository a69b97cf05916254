/*
 * Adapts the platform's popup so that showing it puts a model built from its settings into a
 * client's list of popups instead of opening a window. Every show variant ends in the same show(),
 * which takes no position. The model lives under a lifetime created on the first show and ended by
 * dispose, which takes it back out of the list. The client's accept signal runs a chooser's item
 * callbacks, and its result closes the popup with OK or cancels it.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.ui.popup.settings.BePopupWithListSettings
import ui.popup.settings.BePopupSettings
import java.awt.Component
import java.awt.Container
import java.awt.Point
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable

/**
 * A popup shown on a client: while it is shown, the model of its settings is in the client's UI model (the given one,
 * else the current client's). The client closes it through the model's result.
 */
class BackendBeAbstractPopup(private val uiModel: UIAutomationInteractionModel?, private val settings: BePopupSettings)
  : AbstractPopup(settings.content ?: JPanel(), null) {
  private var shownLifetime: LifetimeDefinition? = null

  init {
    setCancelCallback(settings.cancelCallback)
    settings.popupListeners.filterNotNull().forEach { addListener(it) }
  }

  fun show() {
    // shownLifetime is never reset, so a popup is shown at most once; later calls, even after
    // dispose, return here.
    if (shownLifetime != null) return
    val lifetime = LifetimeDefinition().also { shownLifetime = it }
    // When no model was given, the client is resolved now, at show time, not at construction.
    val popups = (uiModel ?: BackendPopupModelHost.currentInstance.uiModel).popups
    settings.popupListeners.forEach { it?.beforeShown(LightweightWindowEvent(this)) }
    val model = settings.getBeModel(lifetime)
    // Both handlers are in place before the model reaches the client's list.
    model.accept.advise(lifetime) { chooseSelectedItems() }
    model.result.advise(lifetime) { if (it == DialogResult.OK) closeOk(null) else cancel() }
    popups.add(model)
    lifetime.onTermination { popups.remove(model) }
  }

  // Runs the chooser's item callbacks with what is selected in its list or table
  @Suppress("UNCHECKED_CAST")
  private fun chooseSelectedItems() {
    val listSettings = settings as? BePopupWithListSettings<Any?> ?: return
    // Walks the content breadth first. Each level is the children of the containers in the level
    // before, and the walk ends at the first empty level.
    val components = generateSequence(listOf<Component>(content)) { level ->
      level.flatMap { (it as? Container)?.components?.asList() ?: emptyList() }.ifEmpty { null }
    }.flatten()
    // The first list or table found decides, even with nothing selected: its empty selection stops
    // the search and no callback runs. Table rows are mapped to model order and read from column
    // 0, so a sorted table still yields its own values.
    val selected = components.firstNotNullOfOrNull {
      when (it) {
        is JList<*> -> it.selectedValuesList
        is JTable -> it.selectedRows.map { row -> it.model.getValueAt(it.convertRowIndexToModel(row), 0) }
        else -> null
      }
    } ?: return
    selected.firstOrNull()?.let { listSettings.itemChosenCallBack?.consume(it) }
    if (selected.isNotEmpty()) listSettings.itemsChosenCallBack?.consume(selected.toSet())
  }

  override fun isVisible(): Boolean = shownLifetime?.isAlive == true

  override fun dispose() {
    super.dispose()
    shownLifetime?.terminate()
  }

  override fun show(point: RelativePoint) = show()
  override fun showUnderneathOf(aComponent: Component) = show()
  override fun showInScreenCoordinates(owner: Component, point: Point) = show()
  override fun showInBestPositionFor(dataContext: DataContext) = show()
  override fun showInBestPositionFor(editor: Editor) = show()
  override fun showInCenterOf(aComponent: Component) = show()
  override fun showInFocusCenter() = show()
  override fun show(owner: Component) = show()
  override fun showCenteredInCurrentWindow(project: Project) = show()
}
