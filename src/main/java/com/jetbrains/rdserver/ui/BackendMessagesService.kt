package com.jetbrains.rdserver.ui

import com.intellij.openapi.ui.messages.MessagesService

/** The messages service the host uses while it serves guests. */
class BackendMessagesService : MessagesService()
