// Stand-in for the host IDE's contents of the version-control tool window: a project service holding its tabs.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ChangesViewContentManager {
  public static final String LOCAL_CHANGES = "Local Changes";

  private final List<Content> myContents = new CopyOnWriteArrayList<>();

  public static ChangesViewContentManager getInstance(Project project) {
    return project.getService(ChangesViewContentManager.class);
  }

  public void addContent(Content content) {
    myContents.add(content);
  }

  public List<Content> findContents(Predicate<Content> predicate) {
    return myContents.stream().filter(predicate).collect(Collectors.toList());
  }
}
