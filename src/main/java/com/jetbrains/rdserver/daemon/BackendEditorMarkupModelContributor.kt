package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Editor

/** Sends the markup of one editor (beyond its document's markup) to the editor's client. */
class BackendEditorMarkupModelContributor(val editor: Editor)
