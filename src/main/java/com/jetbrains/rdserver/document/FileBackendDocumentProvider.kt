/*
 * Maps a file-id document id to a host document. accept takes only RdDocumentIdWithFileId ids.
 * document looks the file id up in the session's virtual file system host, then asks
 * FileDocumentManager for that file's document.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost

/** The document of a file that the guest knows by its file id. */
class FileBackendDocumentProvider : BackendDocumentProvider {
  override fun accept(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Boolean =
    documentId is RdDocumentIdWithFileId

  override fun document(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Document? {
    // The cast holds only after accept returned true; the result is null when the file id names no
    // file the host knows.
    val file = BackendVirtualFileSystemHost.getInstance(session).findFile((documentId as RdDocumentIdWithFileId).fileId) ?: return null
    return FileDocumentManager.getInstance().getDocument(file)
  }
}
