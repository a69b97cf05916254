// Stand-in for the IDE's rd integration: the named presets of guest permissions; Custom matches no model.
package com.jetbrains.rd.platform.codeWithMe.permissions

import javax.swing.Icon
import javax.swing.ImageIcon

enum class PermissionsMode(
  private val title: String,
  val fileAccess: AccessLevel?,
  val terminalAccess: AccessLevel?,
  val runAccess: AccessLevel?
) {
  ReadOnly("Read only", AccessLevel.READ_ONLY, AccessLevel.DISABLED, AccessLevel.DISABLED),
  EditFiles("Edit files", AccessLevel.FULL_ACCESS, AccessLevel.DISABLED, AccessLevel.DISABLED),
  FullAccess("Full access", AccessLevel.FULL_ACCESS, AccessLevel.FULL_ACCESS, AccessLevel.FULL_ACCESS),
  Custom("Custom", null, null, null);

  // Plain empty icons: the host UI is never shown here
  val icon: Icon = ImageIcon()

  fun getTitle(): String = title
}
