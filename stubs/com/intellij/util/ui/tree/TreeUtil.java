// Stand-in for the host IDE's tree utilities: traversal of Swing tree nodes.
package com.intellij.util.ui.tree;

import javax.swing.tree.TreeNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TreeUtil {
  private TreeUtil() {
  }

  public static NodeTraverser treeNodeTraverser(TreeNode root) {
    return new NodeTraverser(root);
  }

  public static final class NodeTraverser {
    private final TreeNode root;

    private NodeTraverser(TreeNode root) {
      this.root = root;
    }

    // The root, then each child's subtree in order
    public List<TreeNode> preOrderDfsTraversal() {
      List<TreeNode> result = new ArrayList<>();
      visit(root, result);
      return result;
    }

    private static void visit(TreeNode node, List<TreeNode> result) {
      result.add(node);
      for (TreeNode child : Collections.list(node.children())) visit(child, result);
    }
  }
}
