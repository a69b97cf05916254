/*
 * Tests how BackendDocumentHost ties editor documents to entries of the session's documents map,
 * which the client side reads and writes. Each test starts a Host and takes that map from the
 * session's documents operation model, works through onEdt blocks, and stops the host afterwards.
 * The cases cover text kept in step both ways, lookup of client-added entries by file id, reuse of
 * ids on rebinding, refusal when file access is disabled, dropping entries whose file cannot be
 * found, and forgetting a synchronizer once its entry is removed.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdHostDocumentId
import com.jetbrains.rd.platform.codeWithMe.permissions.AccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import example.Host
import example.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DocumentsTest {
  private val host = Host.start()
  private val documents = host.session.solution.documentsOperationModel.documents
  private lateinit var documentHost: BackendDocumentHost

  init {
    // The document host is fetched inside onEdt at construction, so it is set before any test
    // method runs.
    onEdt { documentHost = BackendDocumentHost.getInstance(host.session) }
  }

  @AfterEach
  fun stop() = Host.stop(host)

  @Test
  fun `a bound document and the client's changes are kept in step`() = onEdt {
    val document = DocumentImpl("hello")
    val id = documentHost.bindDocument(document)
    assertEquals("hello", documents.getValue(id).text.value)
    // The change inserts " world" at offset 5, replacing the empty text there, so "hello" becomes
    // "hello world".
    documentHost.applyChange(RdDocumentChange(id, RdDocumentVersion(0, 1), 5, "", " world"))
    assertEquals("hello world", document.text)
    // The other direction: an edit on the document side is expected to reach the model's text with
    // no call to the host.
    document.insertString(0, ">")
    assertEquals(">hello world", documents.getValue(id).text.value)
    // The host hands back the very document object it was given.
    assertSame(document, documentHost.getDocument(id))
  }

  @Test
  fun `a document opened by the client is found by its file id`() {
    val file = LightVirtualFile("notes.txt", "abc")
    // bindFile gives the file's RdFileId, asserted non-null with !!, which is then wrapped as a
    // file-based document id.
    val id = RdDocumentIdWithFileId(BackendVirtualFileSystemHost.getInstance(host.session).bindFile(file)!!)
    // The client adds an entry with no text of its own; the host is expected to fill it from the
    // file, and the checks sit in a separate onEdt block.
    onEdt { documents[id] = RdDocumentModel(null, emptyList(), true) }
    onEdt {
      assertEquals("abc", documents.getValue(id).text.value)
      // The document tied to the id is the one FileDocumentManager keeps for that file.
      assertSame(FileDocumentManager.getInstance().getDocument(file), documentHost.getDocument(id))
    }
  }

  @Test
  fun `binding twice gives one id, a file's document gets its file's id`() = onEdt {
    val document = DocumentImpl("x")
    assertEquals(documentHost.bindDocument(document), documentHost.bindDocument(document))
    val fileDocument = FileDocumentManager.getInstance().getDocument(LightVirtualFile("a.txt", "a"))
    // A document that FileDocumentManager got from a file gets a file-based id, and the repeated
    // bind added nothing, leaving two entries.
    assertEquals(RdDocumentIdWithFileId::class.java, documentHost.bindDocument(fileDocument).javaClass)
    assertEquals(2, documents.size)
  }

  @Test
  fun `a document the guest may not see is refused`() = onEdt {
    // File access is turned off in the guest's permission model before the bind.
    PermissionManagerImpl.getInstanceImpl(host.project).setModel(host.guestId, PermissionModel(fileAccess = AccessLevel.DISABLED))
    val fileDocument = FileDocumentManager.getInstance().getDocument(LightVirtualFile("secret.txt", "s"))
    // The refused bind throws IllegalArgumentException and leaves the map empty.
    assertThrows<IllegalArgumentException> { documentHost.bindDocument(fileDocument) }
    assertEquals(0, documents.size)
  }

  @Test
  fun `an id whose file the provider cannot find is dropped and a change for it fails`() {
    // No file was bound in this test, so this id resolves to nothing.
    val unknown = RdDocumentIdWithFileId(RdFileId(42))
    onEdt { documents[unknown] = RdDocumentModel(null, emptyList(), true) }
    onEdt {
      // The host removes the entry the client added, and a later change for that id fails with
      // IllegalStateException.
      assertFalse(documents.containsKey(unknown))
      assertThrows<IllegalStateException> { documentHost.applyChange(RdDocumentChange(unknown, RdDocumentVersion(0, 1), 0, "", "x")) }
    }
  }

  @Test
  fun `an entry's end forgets its synchronizer`() = onEdt {
    val document = DocumentImpl("bye")
    val id = documentHost.bindDocument(document)
    // Removing the entry ends its synchronizer, so lookups by id and by document both give null.
    documents.remove(id)
    assertNull(documentHost.tryGetSynchronizer(id))
    assertNull(documentHost.tryGetSynchronizer(document))
    // Binding the same document again then gets a fresh id, and the removed id was a host-made
    // RdHostDocumentId.
    assertFalse(documentHost.bindDocument(document) == id)
    assertEquals(RdHostDocumentId::class.java, id.javaClass)
  }
}
