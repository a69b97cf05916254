// Stand-in for the protocol's UI automation models: the base of every control and of the controls that wrap one.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.lifetime.Lifetime

abstract class BeControl {
  /** Hands each control held directly by this one to the handler, with a lifetime that ends when it leaves. */
  open fun viewParts(lifetime: Lifetime, handler: (Lifetime, BeControl) -> Unit) {}
}

/** A control that adds something (a behaviour, a margin, a cursor) to the control it wraps. */
abstract class BeControlWrapper(val control: BeControl) : BeControl() {
  override fun viewParts(lifetime: Lifetime, handler: (Lifetime, BeControl) -> Unit) = handler(lifetime, control)
}

class BeMarginControl(control: BeControl, val left: Int, val top: Int, val right: Int, val bottom: Int) : BeControlWrapper(control)

enum class BeCursor { HAND }

class BeCursorControl(control: BeControl, val cursor: BeCursor) : BeControlWrapper(control)
