// Stand-in for the IDE's rd integration: system-wide settings of remote sessions (the lobby server's URL,
// from a system property).
package com.jetbrains.rd.platform.codeWithMe.users

import com.jetbrains.rd.util.reactive.Property
import java.net.URI

object CodeWithMeSystemSettings {
  class LobbyUrl(val serverURL: URI)

  val lobbyUrl = Property(LobbyUrl(URI(System.getProperty("rd.lobby.url", "http://localhost/"))))
}
