package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.components.service
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rdserver.core.GuestProjectSession

/** A guest's diagnostics: [log] gets the client's answer to a request for its logs (a file to transmit, or none). */
class BackendDiagnosticsHost(val session: GuestProjectSession) {
  val log = OptProperty<RdTaskResult<FileTransmissionRequest?>>()

  companion object {
    fun getInstance(session: GuestProjectSession): BackendDiagnosticsHost = session.service()
  }
}
