// Stand-in for the protocol's behaviour models: wrappers that give a control a data context, context actions or key listeners.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

class BeContextIdBehavior(val contextId: String, control: BeControl) : BeControlWrapper(control)

class BeBackendIdeAction(val actionId: String, val text: String)

class BeContextAction(val action: BeBackendIdeAction, val shortcut: String?)

class BeContextActionBehavior(control: BeControl) : BeControlWrapper(control) {
  val actions = ViewableList<BeContextAction>()
}

/** A listener the client fires `reaction` of. */
abstract class BeBehavior {
  val reaction = Signal<Unit>()
}

class BeActionIdListener(val actionId: String) : BeBehavior()

class BeShortcutListener(val shortcut: String, val consume: Boolean = false) : BeBehavior()

class BeBehaviorControl(control: BeControl) : BeControlWrapper(control) {
  val behavior = ViewableList<BeBehavior>()
}
