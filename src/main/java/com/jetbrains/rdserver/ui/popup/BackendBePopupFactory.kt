package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.util.Vector
import javax.swing.JList

/** The popup factory the host uses while it serves guests: its choosers are shown in the current client's UI model. */
class BackendBePopupFactory : JBPopupFactory() {
  override fun <T> createPopupChooserBuilder(items: List<T>): IPopupChooserBuilder<T> =
    BackendBePopupChooserBuilder(null, JList(Vector(items)))
}
