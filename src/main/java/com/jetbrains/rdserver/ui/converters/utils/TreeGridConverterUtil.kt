package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeSelectionModel
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeLabel
import javax.swing.JTable
import javax.swing.ListSelectionModel

object TreeGridConverterUtil {
  /** The table model's row as a grid line: one label a column with the text of the cell's value. */
  @Suppress("UNUSED_PARAMETER")
  fun loadRow(row: Int, table: JTable, root: BeTreeGridLine, lifetime: Lifetime, trackOptions: TrackOptions): BeTreeGridLine =
    BeTreeGridLine((0 until table.model.columnCount).map { column -> (table.model.getValueAt(row, column)?.toString() ?: "").toBeLabel() })

  fun toBeSelectionModel(selectionModel: ListSelectionModel): BeSelectionModel =
    if (selectionModel.selectionMode == ListSelectionModel.SINGLE_SELECTION) BeSelectionModel.Single else BeSelectionModel.Multiple
}
