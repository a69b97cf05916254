// Stand-in for the protocol's tree grid models: a grid over a fake root line whose children are the rows.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

enum class BeSizingType { Fill, Fit }

class BeUnitSize(val type: BeSizingType)

class BeColumnDefinition(val header: String, val size: BeUnitSize)

enum class BeSelectionModel { Single, Multiple }

enum class ChildOffsetSize { DEFAULT }

enum class BeSpeedSearch { ENABLED_FILTER_AUTO, ENABLED_HIGHLIGHT }

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }

class BeTreeConfiguration(
  val columns: MutableList<BeColumnDefinition>,
  val selectionModel: BeSelectionModel,
  val showHeader: Boolean,
  val childOffset: ChildOffsetSize,
  val showGridLines: Boolean,
  val showTreeLines: Boolean,
  val visibleRowCount: Int
) {
  val infiniteCycleScroll = Property(false)
  val speedSearch = OptProperty<BeSpeedSearch>()
  val autoScroll = OptProperty<BeScrollSettings>()
  val selectOnMouseOver = Property(false)
}

/** A row: one cell per column and its child rows; the client fires `signal` when the row is activated. */
class BeTreeGridLine(val cells: List<BeControl>) : BeControl() {
  val children = ViewableList<BeTreeGridLine>()
  val isSelected = Property(false)
  val signal = Signal<Unit>()

  override fun viewParts(lifetime: Lifetime, handler: (Lifetime, BeControl) -> Unit) {
    for (cell in cells) handler(lifetime, cell)
    children.view(lifetime, handler)
  }
}

class BeTreeGrid(root: BeTreeGridLine, val configuration: BeTreeConfiguration) : BeControl() {
  val fakeRoot = root
  val mouseClicked = Signal<Unit>()

  // The fake root is no row of its own: its parts are the grid's parts
  override fun viewParts(lifetime: Lifetime, handler: (Lifetime, BeControl) -> Unit) = fakeRoot.viewParts(lifetime, handler)
}
