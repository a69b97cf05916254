// Stand-in for the IDE's rd integration: the users taking part in a project's session (a project service).
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination

class UserManager {
  private val users = ArrayList<RdUserModel>()

  /** Adds the user for as long as the lifetime lives. */
  fun addUser(lifetime: Lifetime, user: RdUserModel) {
    synchronized(users) { users.add(user) }
    lifetime.onTermination { synchronized(users) { users.remove(user) } }
  }

  fun getUsers(): List<RdUserModel> = synchronized(users) { users.toList() }

  companion object {
    fun getInstance(project: Project): UserManager = project.service()
  }
}

fun RdUserModel.getClientId(): ClientId = ClientId(clientId)
