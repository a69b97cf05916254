package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.getClientId

/** The users of a project that one may follow. */
class FollowMeManager(private val project: Project) {
  /** The user of the client; throws when the client has no user in the project. */
  fun getUser(clientId: ClientId): RdUserModel = UserManager.getInstance(project).getUsers().first { it.getClientId() == clientId }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
