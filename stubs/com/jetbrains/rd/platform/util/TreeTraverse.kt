// Stand-in for the IDE's rd integration: walks of a Swing component tree.
package com.jetbrains.rd.platform.util

import java.awt.Component
import java.awt.Container

object TreeTraverse {
  /** The descendants that pass the filter, depth first; the walk goes into those only. */
  fun descendantsDfs(root: Component, filter: (Component) -> Boolean): Sequence<Component> = sequence {
    val children = (root as? Container)?.components ?: return@sequence
    for (child in children) {
      if (!filter(child)) continue
      yield(child)
      yieldAll(descendantsDfs(child, filter))
    }
  }
}
