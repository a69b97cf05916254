// Stand-in for the protocol's button models: the client fires `click`; the host advises it.
package com.jetbrains.ide.model.uiautomation

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class BeButtonStyle { DEFAULT }

enum class BeCommonBehavior { DIALOG_ACCEPT_BUTTON }

open class BeButton(val label: BeLabel, val style: BeButtonStyle, val predefinedBehavior: BeCommonBehavior? = null) : BeControl() {
  val enabled = Property(true)
  val click = Signal<Unit>()

  override fun viewParts(lifetime: Lifetime, handler: (Lifetime, BeControl) -> Unit) = handler(lifetime, label)
}

/** A button for a host action; it keeps the action so the host can perform it on a click. */
class BeActionButton(val action: AnAction, label: BeLabel) : BeButton(label, BeButtonStyle.DEFAULT)
