// Stand-in for the protocol's text models: a label, a rich text and a text box.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

class BeLabel(val isRich: Boolean) : BeControl() {
  val text = Property("")
}

class BeRichText(val multiline: Boolean) {
  val text = Property("")
}

enum class ValidationStyle { InnerBorder }

class BeTextBox : BeControl() {
  val validationStyle = OptProperty<ValidationStyle>()
}
