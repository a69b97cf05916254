/*
 * Builds a one-column tree grid under an empty root line, with one line per list item labelled
 * with the item's toString. The items are read once, at conversion. The list's selection mode
 * picks single or multiple selection in the grid. When model changes are tracked, a line turning
 * selected sets the list's selected index, which replaces whatever the list had selected. So a
 * grid in multiple mode still leaves one item selected in the list.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil
import javax.swing.JList

/** A list as a tree grid of one line an item; selecting a line in the model selects its item in the list. */
internal class JListConverter : RdConverter<JList<*>> {
  override fun convert(component: JList<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val columns = mutableListOf(BeColumnDefinition("", BeUnitSize(BeSizingType.Fill)))
    val selectionModel = TreeGridConverterUtil.toBeSelectionModel(component.selectionModel)
    val root = BeTreeGridLine(emptyList())
    for (index in 0 until component.model.size) {
      val line = BeTreeGridLine(listOf(component.model.getElementAt(index).toString().toBeLabel()))
      if (trackOptions.modelChangeTrack) {
        // Only a change to true is followed: deselecting a line leaves the list as it is.
        line.isSelected.advise(lifetime) { if (it) component.selectedIndex = index }
      }
      root.children.add(line)
    }
    return BeTreeGrid(root, BeTreeConfiguration(columns, selectionModel, false, ChildOffsetSize.DEFAULT, false, false, component.visibleRowCount))
  }
}
