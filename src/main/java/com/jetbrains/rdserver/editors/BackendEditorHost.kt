package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/** The host editors that stand for clients' text controls in a project, each with the client it belongs to. */
class BackendEditorHost(private val project: Project) {
  private val editors = ConcurrentHashMap<TextControlId, Pair<ClientId, Editor>>()

  /** Binds the client's text control to the editor for as long as the lifetime lives. */
  fun bindEditor(lifetime: Lifetime, id: TextControlId, clientId: ClientId, editor: Editor) =
    editors.addUnique(lifetime, id, clientId to editor)

  /** The editor of the text control if it belongs to the current client. */
  fun tryGetOwnRemoteEditor(id: TextControlId): Editor? =
    editors[id]?.takeIf { it.first == ClientId.current }?.second

  companion object {
    fun getInstance(project: Project): BackendEditorHost = project.service()
  }
}
