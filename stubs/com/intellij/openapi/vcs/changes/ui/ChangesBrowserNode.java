// Stand-in for the host IDE's node of a changes tree: a tree node over a change, a file or a group.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.project.Project;

import javax.swing.tree.DefaultMutableTreeNode;
import java.awt.Color;

public class ChangesBrowserNode<T> extends DefaultMutableTreeNode {
  public ChangesBrowserNode(T userObject) {
    super(userObject);
  }

  /** The node's own background; null for the tree's. */
  public Color getBackgroundColor(Project project) {
    return null;
  }
}
