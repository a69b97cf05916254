// Stand-in for the IDE's rd integration: a client's maker of protocol models for host actions (a service of the
// client's app session).
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.rd.util.lifetime.Lifetime

class BeActionManager {
  /** The model of the action: its registered id (else its class name) and its text; null for an action without text. */
  fun getBeAction(lifetime: Lifetime, session: ClientProjectSession, action: AnAction): BeBackendIdeAction? {
    val text = action.templatePresentation.text
    if (text.isNullOrEmpty()) return null
    return BeBackendIdeAction(ActionManager.getInstance().getId(action) ?: action.javaClass.name, text)
  }

  companion object {
    fun getInstance(session: ClientAppSession): BeActionManager = session.getService(BeActionManager::class.java)
  }
}
