// Stand-in for the host IDE's notification that asks the host's user to let a guest in. This host runs without a
// user to ask, so no guest is ever let in through it.
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture

object AccessNotification {
  class AccessResult(val isAccept: Boolean)

  fun showNewAccessNotification(project: Project, lifetime: Lifetime, guestName: String?, clientId: ClientId, validationCode: String): CompletableFuture<AccessResult> {
    Logger.getInstance(AccessNotification::class.java).info("${project.name}: ${guestName ?: clientId.value} asks to join (code $validationCode); no user to let them in")
    return CompletableFuture.completedFuture(AccessResult(false))
  }
}
