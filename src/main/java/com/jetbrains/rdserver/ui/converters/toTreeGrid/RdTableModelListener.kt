/*
 * Mirrors Swing table model events into the children of the grid's fake root, loading rows through
 * loadRow so each child index matches its table row index.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JTable
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

class RdTableModelListener(val grid: BeTreeGrid, val component: JTable, val lifetime: Lifetime, val loadRow: (Int) -> BeTreeGridLine) : TableModelListener {
  override fun tableChanged(e: TableModelEvent) {
    val modelRoot = grid.fakeRoot

    // Events for a single column are ignored; only whole-row events change the grid.
    when(e.column) {
      TableModelEvent.ALL_COLUMNS -> {}
      else -> {
        // Cell updated
        return
      }
    }

    when(e.type) {
      TableModelEvent.DELETE -> {
        // Removing from last to first keeps lower indices valid, e.g. deleting rows 2..4 removes
        // index 4, then 3, then 2.
        for (index in (e.lastRow) downTo (e.firstRow)) {
          modelRoot.children.removeAt(index)
        }
      }
      TableModelEvent.UPDATE -> {
        // Whole table or its structure changed: reload every row
        if (e.lastRow == Int.MAX_VALUE || e.firstRow == TableModelEvent.HEADER_ROW) {
          modelRoot.children.clear()
          for (i in 0 until component.rowCount) {
            modelRoot.children.add(loadRow(i))
          }
          return
        }

        for (i in e.firstRow..e.lastRow) {
          val rowData = loadRow(i)
          // Replaces in place, so each updated index must already exist among the children.
          modelRoot.children[i] = rowData
        }
      }
      TableModelEvent.INSERT -> {
        val curSize = modelRoot.children.size
        // An insert may start no later than the current end of the list.
        if (e.firstRow > curSize) {
          throw IllegalArgumentException("${e.firstRow}$curSize")
        }

        // When firstRow equals the size, rows are appended; otherwise each goes in at its own
        // index, shifting later rows down.
        val append = e.firstRow == curSize
        for (i in e.firstRow..e.lastRow) {
          val row = loadRow(i)
          if (append) {
            modelRoot.children.add(row)
          } else {
            modelRoot.children.add(i, row)
          }
        }
      }
    }
  }
}
