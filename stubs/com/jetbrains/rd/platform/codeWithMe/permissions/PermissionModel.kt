// Stand-in for the IDE's rd integration: what a guest may do; a new model grants the least (files read only).
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class AccessLevel { DISABLED, READ_ONLY, FULL_ACCESS }

data class PermissionModel(
  val fileAccess: AccessLevel = AccessLevel.READ_ONLY,
  val terminalAccess: AccessLevel = AccessLevel.DISABLED,
  val runAccess: AccessLevel = AccessLevel.DISABLED,
  val toolWindowAccess: AccessLevel = AccessLevel.DISABLED
)
