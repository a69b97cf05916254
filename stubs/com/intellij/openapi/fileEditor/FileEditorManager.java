// Stand-in for the host IDE's file editor manager of a project (a project service the host registers).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;

public abstract class FileEditorManager {
  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }
}
