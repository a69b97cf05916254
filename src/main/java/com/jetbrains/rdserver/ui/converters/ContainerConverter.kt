package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Container
import javax.swing.JScrollPane

/** A container as a vertical grid of its visible children; a scroll pane as the component it scrolls. */
internal class ContainerConverter : RdConverter<Container> {
  override fun convert(component: Container, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = verticalGrid {
    val children = if (component is JScrollPane) listOfNotNull(component.viewport.view) else component.components.filter { it.isVisible }
    children.forEach { control(it.toBeModel(trackOptions, lifetime)) }
  }
}
