/*
 * Adapts a popup whose content is a Swing component, which may be a JList, to the remote tree-grid
 * model built from it. getBeModel builds the base popup model, then fixModel finds the first tree
 * grid in it and wires it up. Grid-line selection reports the JList's selected value to
 * itemSelectedCallback, and speed search filters for a JList and only highlights otherwise. A
 * mouse click fires accept, which runs itemChosenRunnable.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.withCursor
import com.jetbrains.rd.ui.bedsl.extensions.applyToLiveDescendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import ui.popup.settings.BePopupSettings
import javax.swing.JComponent
import javax.swing.JList

class BePopupWithListSettings<T>(private val jComponent: JComponent?) : BePopupSettings() {
    var namerForFiltering: Function<in T, String>? = null
    var itemSelectedCallback: Consumer<in T>? = null
    var shouldScrollToPreselectedValue: Boolean = false
    var autoSelectIfEmpty: Boolean = false
    var itemsChosenCallBack: Consumer<in Set<T>>? = null
    var itemChosenCallBack: Consumer<in T>? = null
    var itemChosenRunnable: Runnable? = null

    init {
        requestFocus = true
        closeOnEnter = true
        content = jComponent
        // This replaces the field's false default, so autoscroll to the selection is on unless a
        // caller clears it before getBeModel runs.
        shouldScrollToPreselectedValue = true
    }

    override fun getBeContent(): BeControl {
        // The base content is wrapped so the pointer shows a hand cursor over the whole popup.
        return withCursor(super.getBeContent(), BeCursor.HAND)
    }

    override fun getBeModel(lifetime: Lifetime): BeAbstractPopup {
        val model = super.getBeModel(lifetime)

        fixModel(model, lifetime)

        return model
    }

    private fun fixModel(
        model: BeAbstractPopup,
        lifetime: Lifetime,
    ) {
        val treeGrid = model.content.descendantsOfType<BeTreeGrid>().firstOrNull()
        // Without a tree grid the model is returned as built, and no callbacks or grid settings
        // are applied.
        if (treeGrid == null) return

        val jList = jComponent as? JList<*>
        val mergingQueue = MergingUpdateQueue("", 200, true, this.jComponent, lifetime.createNestedDisposable())
        applyToLiveDescendantsOfType<BeTreeGridLine>(treeGrid, lifetime) { treeGridLine ->
            if (jList == null) return@applyToLiveDescendantsOfType
            treeGridLine.isSelected.advise(lifetime) {
                // The value comes from the Swing list's current selection, not from the grid line,
                // and is cast to T without checking.
                val selectedValue = jList.selectedValue
                if (it && selectedValue != null) {
                    itemSelectedCallback?.consume(selectedValue as T)
                }
            }
        }
        if (jList != null) {
            // A JList gets filtering speed search, while any other component only highlights
            // matches.
            treeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_FILTER_AUTO)
        } else {
            treeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_HIGHLIGHT)
        }
        treeGrid.configuration.infiniteCycleScroll.set(true)

        treeGrid.mouseClicked.advise(lifetime) {
            model.accept.fire()
            // Accept has already fired, so the popup closes with OK only when closeOnEnter is set.
            if (closeOnEnter) {
                model.result.set(DialogResult.OK)
            }
        }

        if(shouldScrollToPreselectedValue) {
            treeGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
        }
        treeGrid.configuration.selectOnMouseOver.set(true)
        model.accept.advise(lifetime) {
            itemChosenRunnable?.run()
        }
    }
}
