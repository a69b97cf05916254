// Stand-in for the protocol's popup models: a popup is shown on the client while it is in the UI model's `popups`.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

enum class DialogResult { OK, CANCEL }

class BeAbstractPopup(val content: BeControl, val title: String?) {
  val accept = Signal<Unit>()
  val result = OptProperty<DialogResult>()
}

class UIAutomationInteractionModel {
  val popups = ViewableList<BeAbstractPopup>()
}
