package ui.popup.settings

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JPanel

/** The settings of a popup shown on a client: what it shows, and how it was asked to behave. */
open class BePopupSettings {
  var title: String? = null
  var content: JComponent? = null
  var adText: String? = null
  var footer: JComponent? = null
  var leftToolbarComponent: Component? = null
  var rightToolbarComponent: ActiveComponent? = null
  var font: Font? = null
  var minimumSize: Dimension? = null
  var requestFocus: Boolean = false
  var closeOnEnter: Boolean = false
  var resizable: Boolean = false
  var movable: Boolean = false
  var modal: Boolean = false
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation: Boolean = false
  var cancelKeyEnabled: Boolean = true
  var cancelOnClickOutside: Boolean = true
  var cancelOnWindowDeactivation: Boolean = true
  var cancelCallback: Computable<Boolean>? = null
  var pinCallback: Processor<in JBPopup>? = null
  val popupListeners: MutableList<JBPopupListener?> = mutableListOf()

  private var modelLifetime: Lifetime = Lifetime.Eternal

  /** The content as the client shows it, kept in step while the popup's model lives. */
  open fun getBeContent(): BeControl = (content ?: JPanel()).toBeModel(lifetime = modelLifetime)

  /** The popup's model, kept in step as long as the lifetime lives. */
  open fun getBeModel(lifetime: Lifetime): BeAbstractPopup {
    modelLifetime = lifetime
    return BeAbstractPopup(getBeContent(), title)
  }
}
