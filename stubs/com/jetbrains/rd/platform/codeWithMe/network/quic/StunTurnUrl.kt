// Stand-in for the IDE's rd integration: a STUN or TURN server URL (`turn:host[:port][?params]`).
package com.jetbrains.rd.platform.codeWithMe.network.quic

class StunTurnUrl(val scheme: String, val host: String, val port: Int?) {
  val isSecure: Boolean get() = scheme.endsWith("s")

  /** The given port, else the scheme's default one. */
  val portNotNull: Int get() = port ?: if (isSecure) 5349 else 3478

  companion object {
    private val URL_REGEX = Regex("^(stuns?|turns?):([^:?\\[\\]]+|\\[[0-9a-fA-F:.]+])(?::(\\d+))?(?:\\?.*)?$")

    fun tryParse(url: String): StunTurnUrl? {
      val match = URL_REGEX.matchEntire(url) ?: return null
      val (scheme, host, port) = match.destructured
      return StunTurnUrl(scheme, host.removeSurrounding("[", "]"), port.toIntOrNull())
    }
  }
}
