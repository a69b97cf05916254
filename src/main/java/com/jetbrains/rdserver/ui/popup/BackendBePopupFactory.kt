package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.JBPopupFactory

/** The popup factory the host uses while it serves guests. */
class BackendBePopupFactory : JBPopupFactory()
