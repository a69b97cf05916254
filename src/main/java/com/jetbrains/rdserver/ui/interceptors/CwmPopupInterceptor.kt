/*
 * Reroutes IntelliJ list popups raised in one guest project session to backend popups built from
 * the popup's list step, and leaves combo-box and action-group popups alone. shouldIntercept
 * filters by session and popup type, then doIntercept builds a BackendBeAbstractPopup and shows
 * it, at the point if one is given. For popups it does not intercept, the two-argument
 * shouldIntercept moves the anchor point so the native popup matches the anchor's position on the
 * client screen.
 */
package com.jetbrains.rdserver.ui.interceptors

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.ui.popup.settings.BeChildPopupBehavior
import com.jetbrains.rdserver.ui.popup.settings.BeMenuPopupSettings
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.awt.Point
import javax.swing.SwingUtilities

class CwmPopupInterceptor(private val session: GuestProjectSession) :
    UiInterceptors.PersistentUiInterceptor<AbstractPopup>(AbstractPopup::class.java) {
  /**
   * The model host is looked up again on every access, not cached.
   */
  private val uiModel: UIAutomationInteractionModel get() = BackendPopupModelHost.currentInstance.uiModel

  override fun doIntercept(component: AbstractPopup, relativePoint: RelativePoint?) {
    if (relativePoint != null) {
      val popup = tryCreatePopup(component)
      if (popup != null) {
        popup.show(relativePoint)
      }
    }
    else {
      tryCreatePopup(component)?.show()
    }
  }

  /**
   * Repeats the type filter from shouldIntercept, so a popup that is not a plain ListPopupImpl
   * yields null and nothing is shown, rather than failing a cast.
   */
  private fun tryCreatePopup(component: AbstractPopup): BackendBeAbstractPopup? {
    if (component is ComboBoxPopup) return null
    if (component is PopupFactoryImpl.ActionGroupPopup) return null
    val popup = component as? ListPopupImpl ?: return null

    val settings = BeMenuPopupSettings(popup, popup.listStep, BeChildPopupBehavior.ShowOnButtonClick)
    // Listeners of the original popup are notified before the backend popup is built from its
    // settings.
    component.notifyListeners()
    return BackendBeAbstractPopup(uiModel, settings)
  }

  override fun shouldIntercept(component: AbstractPopup): Boolean {
    // Only popups raised while this session is the project's current session are handled.
    val isWrongSession = ClientSessionsManager.getProjectSession(session.project) != session
    if (isWrongSession) return false
    if (component is ComboBoxPopup) return false
    if (component is PopupFactoryImpl.ActionGroupPopup) return false

    if (component !is ListPopupImpl) return false
    val unattendedModeManager = UnattendedHostManager.getInstance()
    val needRun = unattendedModeManager.isUnattendedMode && unattendedModeManager.isUnderControllerClientId
    return true
  }

  override fun shouldIntercept(component: AbstractPopup, relativePoint: RelativePoint?): Boolean {
    val intercepted = shouldIntercept(component)
    // Intercepted popups, and popups with no anchor point, need no shift.
    if (intercepted || relativePoint == null) return intercepted
    if (ClientSessionsManager.getProjectSession(session.project) != session) return intercepted
    // Shift a popup that is not intercepted to the anchor's position on the client screen
    val fromComp = relativePoint.originalComponent
    val host = BackendClientComponentHost.instanceIfCreated ?: return intercepted
    val (parentComp, parentCoords) = host.getAnchorComponentAndScreenPosition(fromComp) ?: return intercepted
    val parentScreenCoords = Point().also { SwingUtilities.convertPointToScreen(it, parentComp) }
    // The offset maps local screen space to the client's: an anchor at client (500,300) whose
    // component sits at local screen (100,50) shifts the point by (400,250).
    val dx = parentCoords.x - parentScreenCoords.x
    val dy = parentCoords.y - parentScreenCoords.y
    relativePoint.point.translate(dx, dy)
    return intercepted
  }
}
