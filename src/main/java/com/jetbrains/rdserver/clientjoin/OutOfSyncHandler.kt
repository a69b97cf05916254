package com.jetbrains.rdserver.clientjoin

import com.intellij.openapi.project.Project

/** Reports the models a joining client found out of sync with the host. */
class OutOfSyncHandler(private val handler: ProjectJoinHandler, private val project: Project) : (Any?) -> Unit {
  override fun invoke(models: Any?) {
    ConnectionManager.log.warn("${project.name}: models of client ${handler.clientId.value} are out of sync: $models")
  }
}
