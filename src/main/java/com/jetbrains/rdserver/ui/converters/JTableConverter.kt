/*
 * Turns a table into a tree grid with one column per table column, named as the table names it,
 * and one line per model row built from the cells' text. One loader makes both the first lines
 * and, through the model listener, the lines for rows added later, so every line gets the same
 * selection hook. With component tracking on, the listener stays on the table's model only as long
 * as the conversion's lifetime.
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
import com.jetbrains.rdserver.ui.converters.toTreeGrid.RdTableModelListener
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil
import javax.swing.JTable

/** A table as a tree grid of one line a row, kept in step with the table's model; selecting a line selects the row it stands at then. */
internal class JTableConverter : RdConverter<JTable> {
  override fun convert(component: JTable, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val columns = (0 until component.columnCount).map { BeColumnDefinition(component.getColumnName(it), BeUnitSize(BeSizingType.Fill)) }
    val selectionModel = TreeGridConverterUtil.toBeSelectionModel(component.selectionModel)
    val root = BeTreeGridLine(emptyList())
    val loadRow = { row: Int ->
      TreeGridConverterUtil.loadRow(row, component, root, lifetime, trackOptions).also { line ->
        if (trackOptions.modelChangeTrack) {
          // The row is looked up when the line turns selected, not when it was loaded. A line
          // loaded as row 2 selects row 1 once the row above it has been removed from the grid.
          line.isSelected.advise(lifetime) { if (it) root.children.indexOf(line).let { index -> component.setRowSelectionInterval(index, index) } }
        }
      }
    }
    (0 until component.model.rowCount).forEach { root.children.add(loadRow(it)) }
    val grid = BeTreeGrid(root, BeTreeConfiguration(columns.toMutableList(), selectionModel, true, ChildOffsetSize.DEFAULT, true, false, component.model.rowCount))
    if (trackOptions.componentChangeTrack) {
      val listener = RdTableModelListener(grid, component, lifetime, loadRow)
      component.model.addTableModelListener(listener)
      lifetime.onTermination { component.model.removeTableModelListener(listener) }
    }
    return grid
  }
}
