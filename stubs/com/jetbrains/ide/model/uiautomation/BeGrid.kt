// Stand-in for the protocol's layout models: a grid of controls and a separator.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList

enum class GridOrientation { Horizontal, Vertical }

class BeGrid(val orientation: GridOrientation) : BeControl() {
  val items = ViewableList<BeControl>()

  override fun viewParts(lifetime: Lifetime, handler: (Lifetime, BeControl) -> Unit) = items.view(lifetime, handler)
}

class BeSeparator(val orientation: GridOrientation) : BeControl()
