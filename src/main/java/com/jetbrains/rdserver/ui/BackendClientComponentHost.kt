package com.jetbrains.rdserver.ui

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import java.awt.Component
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap

/** The host components that are shown on a client, each anchored at a position on the client's screen. */
class BackendClientComponentHost {
  companion object {
    @Volatile
    var instanceIfCreated: BackendClientComponentHost? = null
      private set

    fun getInstance(): BackendClientComponentHost = service()
  }

  private val anchors = ConcurrentHashMap<Component, Point>()

  init {
    instanceIfCreated = this
  }

  /** The component is shown on the client at this screen position for as long as the lifetime lives. */
  fun registerAnchor(component: Component, clientScreenPosition: Point, lifetime: Lifetime) {
    anchors[component] = clientScreenPosition
    lifetime.onTermination { anchors.remove(component, clientScreenPosition) }
  }

  /** The nearest anchored component that holds the given one, with its position on the client's screen. */
  fun getAnchorComponentAndScreenPosition(component: Component): Pair<Component, Point>? =
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { c -> anchors[c]?.let { c to Point(it) } }
}
