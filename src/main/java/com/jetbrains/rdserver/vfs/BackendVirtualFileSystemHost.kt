package com.jetbrains.rdserver.vfs

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.core.GuestProjectSession

/** The host files a guest knows, each by the id the guest refers to it with. */
class BackendVirtualFileSystemHost {
  companion object {
    fun getInstance(session: GuestProjectSession): BackendVirtualFileSystemHost = session.service()
  }

  private val ids = HashMap<VirtualFile, RdFileId>()
  private val files = HashMap<RdFileId, VirtualFile>()

  /**
   * Gives the file its id, the same one each time. The guest learns the file's id only: the files of this host
   * have no parents to bind with it, and a file's content reaches the guest through its document.
   */
  @Suppress("UNUSED_PARAMETER")
  fun bindFile(file: VirtualFile, withParents: Boolean = false, withContent: Boolean = false): RdFileId? = synchronized(ids) {
    ids.getOrPut(file) { RdFileId(ids.size + 1).also { files[it] = file } }
  }

  fun findFile(id: RdFileId): VirtualFile? = synchronized(ids) { files[id] }
}
