// Stand-in for the IDE's rd integration: the outcome of connecting a wire: it installs the session with the
// guest's accept result, or it failed.
package com.jetbrains.rd.platform.codeWithMe.protocol

sealed class WireConnectStatus {
  class Installer(val acceptResult: Any) : WireConnectStatus()
  class Error(val message: String) : WireConnectStatus()
}
