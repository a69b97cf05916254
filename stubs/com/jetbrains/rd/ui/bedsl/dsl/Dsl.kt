// Stand-in for the UI model DSL's builders: labels, grids, cursors and margins.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeCursorControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMarginControl
import com.jetbrains.ide.model.uiautomation.GridOrientation

fun label(text: String): BeLabel = BeLabel(false).apply { this.text.set(text) }

class BeGridBuilder internal constructor(private val grid: BeGrid) {
  fun control(control: BeControl) {
    grid.items.add(control)
  }
}

fun verticalGrid(build: BeGridBuilder.() -> Unit): BeGrid = BeGrid(GridOrientation.Vertical).also { BeGridBuilder(it).build() }

fun withCursor(control: BeControl, cursor: BeCursor): BeControl = BeCursorControl(control, cursor)

class BeMarginBuilder internal constructor() {
  internal var values = intArrayOf(0, 0, 0, 0)

  fun margin(left: Int, top: Int, right: Int, bottom: Int) {
    values = intArrayOf(left, top, right, bottom)
  }
}

fun BeControl.withMargin(build: BeMarginBuilder.() -> Unit): BeControl =
  BeMarginBuilder().apply(build).values.let { (left, top, right, bottom) -> BeMarginControl(this, left, top, right, bottom) }
