/*
 * Tests how a BeTreeGrid mirrors a JTable model through RdTableModelListener. The fixture builds a
 * two-row table and a grid with an empty root line. It fills the root with one line per row
 * through the listener's loadRow, whose lambda calls TreeGridConverterUtil.loadRow, and only then
 * subscribes the listener to model events. The tests fire model events and read each line's cells
 * as label texts. One test instead converts a table with toBeModel under a lifetime and checks
 * that mirroring stops when the lifetime ends.
 */
package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeSelectionModel
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.toTreeGrid.RdTableModelListener
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.swing.JTable
import javax.swing.event.TableModelEvent
import javax.swing.table.DefaultTableModel

class TableMirroringTest {
  private val model = DefaultTableModel(arrayOf<Array<Any>>(arrayOf("a", 1), arrayOf("b", 2)), arrayOf("name", "value"))
  private val table = JTable(model)
  private val root = BeTreeGridLine(emptyList())
  private val grid = BeTreeGrid(root, BeTreeConfiguration(mutableListOf(), BeSelectionModel.Single, true, ChildOffsetSize.DEFAULT, true, false, 10))
  private val listener = RdTableModelListener(grid, table, Lifetime.Eternal) {
    TreeGridConverterUtil.loadRow(it, table, root, Lifetime.Eternal, TrackOptions.instance)
  }

  init {
    // The model was filled before the listener existed, so no event announced these rows and they
    // are loaded by hand.
    for (row in 0 until model.rowCount) root.children.add(listener.loadRow(row))
    model.addTableModelListener(listener)
  }

  /**
   * Each cell is expected to be a BeLabel; any other cell fails the cast.
   */
  private fun gridRows(root: BeTreeGridLine = this.root) = root.children.map { line -> line.cells.map { (it as BeLabel).text.value } }
  /**
   * DefaultTableModel's dataVector holds Vectors, so raw rows are built as one.
   */
  private fun row(vararg cells: Any) = java.util.Vector(cells.toList())

  @Test
  fun `a converted table's grid follows its rows and selects a line's current row until the conversion ends`() {
    val model = DefaultTableModel(arrayOf<Array<Any>>(arrayOf("u", 1), arrayOf("v", 2)), arrayOf("name", "value"))
    val table = JTable(model)
    val lifetime = LifetimeDefinition()
    val grid = table.toBeModel(TrackOptions.instance, lifetime) as BeTreeGrid
    // Trace: u,v; addRow gives u,v,w; insertRow(0) gives x,u,v,w; row 1 is replaced by U,10 and
    // announced; removeRow(0) leaves U,v,w.
    model.addRow(arrayOf<Any>("w", 3))
    model.insertRow(0, arrayOf<Any>("x", 0))
    model.dataVector[1] = row("U", 10)
    model.fireTableRowsUpdated(1, 1)
    model.removeRow(0)
    assertEquals(listOf(listOf("U", "10"), listOf("v", "2"), listOf("w", "3")), gridRows(grid.fakeRoot))
    // Selecting the grid's first line selects table row 0.
    grid.fakeRoot.children[0].isSelected.set(true)
    assertEquals(0, table.selectedRow)
    // Once the lifetime ends, the grid no longer follows the model, so adding y leaves three
    // lines.
    lifetime.terminate()
    model.addRow(arrayOf<Any>("y", 4))
    assertEquals(3, grid.fakeRoot.children.size)
  }

  @Test
  fun `a deleted range goes at once`() {
    // After addRow the grid has three lines. The data is then emptied with no event, and one
    // delete event for rows 0 to 2 removes all three lines.
    model.addRow(arrayOf<Any>("c", 3))
    model.dataVector.removeAllElements()
    model.fireTableRowsDeleted(0, 2)
    assertEquals(emptyList<List<String>>(), gridRows())
  }

  @Test
  fun `a cell event is left alone and a data or structure change brings every row back`() {
    // setValueAt fires a cell update, which the grid ignores, so it still shows "a".
    model.setValueAt("z", 0, 0)
    assertEquals("a", gridRows()[0][0])
    model.dataVector.removeAllElements()
    model.dataVector.add(row("p", 7))
    // A data-changed event rebuilds every line from the model, leaving only p,7; a structure
    // change below does the same and picks up q,8.
    model.fireTableDataChanged()
    assertEquals(listOf(listOf("p", "7")), gridRows())
    model.dataVector.add(row("q", 8))
    model.fireTableStructureChanged()
    assertEquals(listOf(listOf("p", "7"), listOf("q", "8")), gridRows())
  }

  @Test
  fun `an insert past the grid's end throws`() {
    // These rows bypass events, so the grid keeps two lines, and an insert event at row 3 lies
    // past its end.
    model.dataVector.add(row("c", 3))
    model.dataVector.add(row("d", 4))
    assertThrows<IllegalArgumentException> { listener.tableChanged(TableModelEvent(model, 3, 3, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT)) }
  }
}
