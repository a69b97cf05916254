package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.platform.util.currentProjectSession

/** The UI model that a client's popups are shown in (a service of the client's project session). */
class BackendPopupModelHost {
  companion object {
    /** The popup model host of the current client's project session. */
    val currentInstance: BackendPopupModelHost get() = ClientSessionsManager.currentProjectSession.service()
  }

  val uiModel: UIAutomationInteractionModel = UIAutomationInteractionModel()
}
