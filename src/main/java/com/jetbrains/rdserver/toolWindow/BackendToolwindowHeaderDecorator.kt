package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.impl.InternalDecorator

/** The decorator of a backend tool window: the client draws the header, so the host keeps an empty one. */
class BackendToolwindowHeaderDecorator : InternalDecorator()
