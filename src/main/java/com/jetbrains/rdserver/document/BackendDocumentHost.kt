/*
 * Keeps backend editor documents in sync with the document models of a guest session's protocol
 * model. Each entry in the session's documents map is matched to a document and gets a
 * synchronizer. The document is either the one `bindDocument` is binding right now or one from the
 * first provider extension that accepts the entry. The synchronizer is stored under both the
 * document and the id for as long as the entry lives. `bindDocument` works the other way round: it
 * puts a new model into the map, and the entry callback picks up the document through
 * `currentlyBindingDocument`.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.rd.ide.document.ProtocolDocumentHost
import com.jetbrains.rd.ide.document.ProtocolDocumentSynchronizer
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.codeWithMe.tests.isDistributedTestMode
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.requests.BackendPatchEngine
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import org.jetbrains.annotations.ApiStatus

class BackendDocumentHost(private val session: GuestProjectSession) : LifetimedService(), ProtocolDocumentHost {
    companion object {
        private val LOG = logger<BackendDocumentHost>()

        @Deprecated("Use an overload accepting session")
        @ApiStatus.ScheduledForRemoval
        fun getInstance(project: Project) = project.service<BackendDocumentHost>()

        fun getInstance(session: GuestProjectSession) = session.service<BackendDocumentHost>()
    }

    /**
     * Creates the version holders that synchronizers use to track document versions, one per bound
     * entry.
     */
    private val documentVersions = BackendDocumentVersions()

    private val documentLogManager = BackendDocumentLogManager()

    /**
     * Maps a document id to its synchronizer. This map and the next one always hold the same
     * synchronizers, since both are filled together for each entry's lifetime.
     */
    private val idToSynchronizersMap = HashMap<RdDocumentId, ProtocolDocumentSynchronizer>()

    private val documentToSynchronizersMap = HashMap<Document, ProtocolDocumentSynchronizer>()

    private val operationModel: DocumentsOperationModel
        get() = session.solution.documentsOperationModel

    /**
     * Non-null only inside `bindDocument`'s try block. A bind that starts while it is set is
     * rejected.
     */
    private var currentlyBindingDocument: Document? = null

    init {
        // Runs on the UI thread. The view calls `synchronizeDocument` for entries that already
        // exist and for later ones. Each call gets a lifetime that ends when its entry goes away
        // or the service ends.
        serviceLifetime.launchOnUi {
            operationModel.documents.view(serviceLifetime) { lifetime, entry ->
                synchronizeDocument(lifetime, entry.key, entry.value)
            }
        }
    }

    private fun synchronizeDocument(lifetime: Lifetime, documentId: RdDocumentId, documentModel: RdDocumentModel) {
        // While `bindDocument` is adding an entry, its document is used as is and providers are
        // not asked.
        val document = currentlyBindingDocument
                       ?: findOrCreateDocument(documentId, documentModel)

        if (document == null) {
            // No document for this id: drop it from the model
            application.invokeLater {
                // The removal runs later, so the entry may already be gone or the service may have
                // ended; in that case nothing is removed.
                if (lifetime.isNotAlive) return@invokeLater
                operationModel.documents.remove(documentId)
            }
            return
        }
        // The log starts at `initialDocVersion` and, like the version holder below, is tied to the
        // entry's lifetime.
        val log = documentLogManager.register(lifetime, session.clientId, documentId, initialDocVersion)

        val holder = documentVersions.createDocumentVersionHolder(lifetime, documentId)
        val synchronizer = ProtocolDocumentSynchronizer(document, documentModel, documentId, holder, log, BackendPatchEngine.getInstance(session.appSession), application.isDistributedTestMode, false)
        synchronizer.sendInitialTextChange()
        // When the entry's lifetime ends, its nested disposable is disposed, and the synchronizer
        // with it.
        Disposer.register(lifetime.createNestedDisposable(), synchronizer)

        documentToSynchronizersMap.addUnique(lifetime, document, synchronizer)
        idToSynchronizersMap.addUnique(lifetime, documentId, synchronizer)

        // Listeners are notified last, so `tryGetSynchronizer` already finds this entry's
        // synchronizer when they run.
        session.project.messageBus.syncPublisher(BackendDocumentHostListener.TOPIC).documentBound(lifetime, session, documentId, documentModel, document)
    }

    fun applyChange(change: RdDocumentChangeBase) {
        // A change for an id with no synchronizer fails with an `IllegalStateException`.
        val synchronizer = tryGetSynchronizer(change.documentId) ?: error("")
        synchronizer.receiveDocumentChange(change)
    }

    fun tryGetSynchronizer(document: Document): ProtocolDocumentSynchronizer? = documentToSynchronizersMap[document]

    fun tryGetSynchronizer(documentId: RdDocumentId): ProtocolDocumentSynchronizer? = idToSynchronizersMap[documentId]

    /**
     * Throws a `NullPointerException` if the id is not bound.
     */
    fun getDocument(documentId: RdDocumentId): Document = tryGetSynchronizer(documentId)!!.document

    private fun findOrCreateDocument(documentId: RdDocumentId, documentModel: RdDocumentModel): Document? {
        // The search stops at the first provider that accepts the entry. If that provider returns
        // no document, the pair still ends the search, and the null is handled below.
        val (document, provider) = BackendDocumentProvider.EP_NAME.computeSafeIfAny { provider ->
            if (!provider.accept(session, documentId, documentModel)) return@computeSafeIfAny null
            provider.document(session, documentId, documentModel) to provider
        } ?: run {
            // No provider accepted this entry.
            LOG.warn(documentId.toDebugString())
            return null
        }

        if (document == null) {
            LOG.debug("$provider${documentId.toDebugString()}")
            return null
        }

        // Documents this client may not see are refused, and an error is logged.
        if (!ClientPermissionManager.getInstance(session).isVisible(document)) {
            LOG.error("$session${documentId.toDebugString()}")
            return null
        }

        return document
    }

    override fun createId(document: Document): RdDocumentId {
        val file = FileDocumentManager.getInstance().getFile(document)
        return if (file != null) {
            // File-backed documents are identified by their bound file id. If the file cannot be
            // bound, an `IllegalArgumentException` carrying the file name is thrown.
            val id: RdFileId = BackendVirtualFileSystemHost.getInstance(session).bindFile(file) ?: throw IllegalArgumentException(file.name)
            RdDocumentIdWithFileId(id)
        }
        else super.createId(document)
    }

    fun bindDocument(document: Document): RdDocumentId {
        // Binding a document that is already bound returns its existing id.
        tryGetSynchronizer(document)?.let {
            return it.documentId
        }

        val documentId = createId(document)

        val isVisible = ClientPermissionManager.getInstance(session).isVisible(document)
        if (!isVisible) {
            throw IllegalArgumentException("$session${documentId.toDebugString()}")
        }

        // Exposes the document to synchronizeDocument while it is being bound
        val bindingDocument = this::currentlyBindingDocument
        if (bindingDocument.get() != null) {
            throw IllegalArgumentException("")
        }
        try {
            bindingDocument.set(document)
            val extensions = BackendDocumentExtensionsProvider.EP_NAME.extensions.flatMap { it.getExtensions(session, document) }
            // A document that is not a `DocumentImpl` is treated as write-thread-only.
            val writeThreadOnly = (document as? DocumentImpl)?.isWriteThreadOnly ?: true
            val documentModel = RdDocumentModel(null, extensions, writeThreadOnly)
            val file = FileDocumentManager.getInstance().getFile(document)
            if (file != null) {
                // The file is bound before the model entry is added to the map.
                BackendVirtualFileSystemHost.getInstance(session).bindFile(file, true, true)
            }
            operationModel.documents[documentId] = documentModel
        }
        finally {
            // The field is cleared even if adding the entry throws, so later binds are not
            // rejected.
            bindingDocument.set(null)
        }

        return documentId
    }
}
