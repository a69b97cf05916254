package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/** The file editor manager the host uses for a project while it serves guests. */
class BackendServerFileEditorManager(val project: Project) : FileEditorManager()
