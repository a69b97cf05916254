// Stand-in for the host IDE's changes tree builder: a tree with one node per kind of change that has entries,
// holding a node per entry.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.project.Project;

import javax.swing.tree.DefaultTreeModel;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Records entries by kind in insertion order, and build makes a root with one group node per
 * nonempty kind, ignoring the grouping keys, project and extra arguments that IntelliJ uses to
 * arrange the tree.
 */
public class TreeModelBuilder {
  private final Map<String, Collection<?>> myEntries = new LinkedHashMap<>();

  public TreeModelBuilder(Project project, Set<String> grouping) {
  }

  private TreeModelBuilder set(String kind, Collection<?> entries) {
    myEntries.put(kind, entries);
    return this;
  }

  public TreeModelBuilder setChangeLists(Collection<?> changeLists, boolean skipSingleDefaultChangelist, Object changeDecoratorProvider) {
    return set("changeLists", changeLists);
  }

  public TreeModelBuilder setLocallyDeletedPaths(Collection<?> paths) {
    return set("deleted", paths);
  }

  public TreeModelBuilder setModifiedWithoutEditing(Collection<?> files) {
    return set("modifiedWithoutEditing", files);
  }

  public TreeModelBuilder setSwitchedFiles(Map<?, ?> switchedFiles) {
    return set("switched", switchedFiles.entrySet());
  }

  public TreeModelBuilder setSwitchedRoots(Map<?, ?> switchedRoots) {
    return set("switchedRoots", switchedRoots.entrySet());
  }

  public TreeModelBuilder setLockedFolders(Collection<?> folders) {
    return set("locked", folders);
  }

  public TreeModelBuilder setLogicallyLockedFiles(Map<?, ?> files) {
    return set("logicallyLocked", files.entrySet());
  }

  public TreeModelBuilder setUnversioned(Collection<?> files) {
    return set("unversioned", files);
  }

  public DefaultTreeModel build() {
    ChangesBrowserNode<String> root = new ChangesBrowserNode<>("root");
    myEntries.forEach((kind, entries) -> {
      if (entries.isEmpty()) return;
      ChangesBrowserNode<String> group = new ChangesBrowserNode<>(kind);
      for (Object entry : entries) group.add(new ChangesBrowserNode<>(entry));
      root.add(group);
    });
    return new DefaultTreeModel(root);
  }
}
