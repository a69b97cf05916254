package com.jetbrains.rdserver.requests

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdRequest

/** A request's kind and id, for the log. */
fun debugString(request: RdRequest): String = "${request.javaClass.simpleName}#${request.id}"

internal val logger: Logger = Logger.getInstance(BackendAsyncRequestExecutor::class.java)
