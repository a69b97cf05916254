// Stand-in for the host IDE's file document manager (an application service): one document per file, made from the file's text.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile

class FileDocumentManager {
  private val documents = HashMap<VirtualFile, Document>()
  private val files = HashMap<Document, VirtualFile>()

  fun getDocument(file: VirtualFile): Document = synchronized(documents) {
    documents.getOrPut(file) { DocumentImpl(file.content).also { files[it] = file } }
  }

  fun getFile(document: Document): VirtualFile? = synchronized(documents) { files[document] }

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = service()
  }
}
