package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.platform.codeWithMe.permissions.AccessLevel
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl

/** What one client may see (a service of the client's session). */
class ClientPermissionManager(private val session: ClientSession) {
  companion object {
    fun getInstance(session: ClientSession): ClientPermissionManager = session.service()
  }

  /** The host sees every document; a guest sees the documents without a file and, with access to files, those of files. */
  fun isVisible(document: Document): Boolean {
    if (session.isLocal || FileDocumentManager.getInstance().getFile(document) == null) return true
    val project = (session as? ClientProjectSession)?.project ?: return false
    return PermissionManagerImpl.getInstanceImpl(project).getModel(session.clientId).fileAccess != AccessLevel.DISABLED
  }
}
