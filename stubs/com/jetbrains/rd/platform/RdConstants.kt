// Stand-in for the IDE's rd integration: shared constants.
package com.jetbrains.rd.platform

object RdConstants {
  /** Characters removed from user-given names: control characters and those unsafe in paths and markup. */
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>:\"/\\\\|?*&]")
}
