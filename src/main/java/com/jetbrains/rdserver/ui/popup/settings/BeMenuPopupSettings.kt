/*
 * Shows a list popup's step as a single-selection menu grid of the step's values, taken once at
 * construction with the text the step gives each. getBeModel lets the base class build the model,
 * which calls the overridden getBeContent. So the content is this grid, and its lines follow the
 * order of values, which lets each line's activation be bound to the value at its index.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSelectionModel
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.toBeLabel
import ui.popup.settings.BePopupSettings

/** A host list popup shown on a client as a menu: a line a value of its step; activating a line chooses the value. */
class BeMenuPopupSettings(popup: ListPopupImpl, step: ListPopupStep<*>, val childPopupBehavior: BeChildPopupBehavior) : BePopupSettings() {
  @Suppress("UNCHECKED_CAST")
  private val step = step as ListPopupStep<Any?>
  private val values = this.step.values.toList()

  init {
    title = step.title
    content = popup.list
    requestFocus = true
  }

  override fun getBeContent(): BeControl {
    val root = BeTreeGridLine(emptyList())
    values.forEach { root.children.add(BeTreeGridLine(listOf(step.getTextFor(it).toBeLabel()))) }
    val columns = mutableListOf(BeColumnDefinition("", BeUnitSize(BeSizingType.Fill)))
    return BeTreeGrid(root, BeTreeConfiguration(columns, BeSelectionModel.Single, false, ChildOffsetSize.DEFAULT, false, false, values.size))
  }

  override fun getBeModel(lifetime: Lifetime): BeAbstractPopup {
    val model = super.getBeModel(lifetime)
    (model.content as BeTreeGrid).fakeRoot.children.forEachIndexed { index, line ->
      line.signal.advise(lifetime) {
        // A line that cannot be selected does nothing, and the popup stays open. Otherwise the
        // step gets the value, the OK result closes the popup on the host, and only then does the
        // step's final runnable run.
        if (step.isSelectable(values[index])) {
          step.onChosen(values[index], true)
          model.result.set(DialogResult.OK)
          step.finalRunnable?.run()
        }
      }
    }
    return model
  }
}
