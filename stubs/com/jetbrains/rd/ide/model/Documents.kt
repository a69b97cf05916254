// Stand-in for the protocol's document models: documents by id, each carrying its text and changes both ways.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class DocumentsOperationModel(protocol: Protocol) {
  val documents = ViewableMap<RdDocumentId, RdDocumentModel>()
  val synchronizationModel = RdAsyncDocumentModel(protocol)
}

abstract class RdDocumentExtension

/** `hostChanges` carries the host's edits to the client, `clientChanges` the client's to the host. */
class RdDocumentModel(text: String?, val extensions: List<RdDocumentExtension>, val isWriteThreadOnly: Boolean) {
  val text = Property(text)
  val hostChanges = Signal<RdDocumentChangeBase>()
  val clientChanges = Signal<RdDocumentChangeBase>()
}

abstract class RdDocumentId

data class RdFileId(val id: Int)

data class RdDocumentIdWithFileId(val fileId: RdFileId) : RdDocumentId()

/** The id of a document that has no file, given by the host. */
data class RdHostDocumentId(val id: Int) : RdDocumentId()

data class RdDocumentVersion(val hostVersion: Int, val clientVersion: Int)

abstract class RdDocumentChangeBase(val documentId: RdDocumentId, val version: RdDocumentVersion)

/** Replaces `oldText` at `offset` by `newText`. */
class RdDocumentChange(documentId: RdDocumentId, version: RdDocumentVersion, val offset: Int, val oldText: String, val newText: String) :
  RdDocumentChangeBase(documentId, version)
