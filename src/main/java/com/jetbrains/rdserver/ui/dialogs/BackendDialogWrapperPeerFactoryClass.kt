package com.jetbrains.rdserver.ui.dialogs

import com.intellij.openapi.ui.DialogWrapperPeerFactory

/** The dialog peer factory the host uses while it serves guests (its helpers are in BackendDialogWrapperPeerFactory.kt). */
class BackendDialogWrapperPeerFactory : DialogWrapperPeerFactory()
