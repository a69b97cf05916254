package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.ui.UiInterceptors
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.ui.interceptors.CwmPopupInterceptor

/**
 * A guest's session in a project: the host-side services of one thin client, with the client's solution model.
 * While it lives, the guest's popups are shown in its UI model.
 */
open class GuestProjectSession(
  clientId: ClientId,
  project: ProjectImpl,
  appSession: ClientAppSession,
  val solution: Solution
) : ClientProjectSessionImpl(clientId, project, appSession) {
  init {
    UiInterceptors.registerPersistent(this, CwmPopupInterceptor(this))
  }
}
