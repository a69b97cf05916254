// Stand-in for the protocol's tool window model: the host's tool window manager sets `state`; the client shows it.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

enum class BeToolWindowState { Hidden, Shown, Active }

enum class BeToolWindowPosition { Left, Right, Bottom }

class IconModel(val id: String)

class BeToolWindowTitle(text: String, icon: IconModel?) {
  val text = Property(text)
  val icon = Property(icon)
}

class BeToolWindow(
  val title: BeToolWindowTitle,
  val position: BeToolWindowPosition,
  val canCloseContents: Boolean,
  val sideTool: Boolean
) {
  val state = OptProperty<BeToolWindowState>()
}
