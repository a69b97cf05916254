package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/** Files a client sends to the host: each request's future completes with the received file. */
class BackendFileTransmissionHost {
  private val pending = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<Path>>()

  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<Path> =
    pending.computeIfAbsent(request) { CompletableFuture() }

  /** The client's file for the request has arrived. */
  fun fileReceived(request: FileTransmissionRequest, file: Path) {
    receiveFileAsync(request).complete(file)
    pending.remove(request)
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFileTransmissionHost = session.service()
  }
}
