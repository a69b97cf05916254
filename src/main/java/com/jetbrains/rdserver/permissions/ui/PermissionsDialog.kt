package com.jetbrains.rdserver.permissions.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl

/** Shows the permissions of a guest, or the default permissions when [clientId] is null. */
class PermissionsDialog(private val project: Project, private val clientId: ClientId?, private val editable: Boolean) {
  fun show() {
    val manager = PermissionManagerImpl.getInstanceImpl(project)
    val model = clientId?.let { manager.getModel(it) } ?: manager.defaultModel
    // Shown for reading; editing (when [editable]) happens through PermissionManagerImpl.setModel.
    Messages.showInfoMessage(project, listOf(
      "Files: " + model.fileAccess.present(),
      "Terminal: " + model.terminalAccess.present(),
      "Run: " + model.runAccess.present(),
      "Tool windows: " + model.toolWindowAccess.present(),
    ).joinToString("\n"), "Permissions" + (clientId?.let { " of ${it.value}" } ?: ""))
  }
}
