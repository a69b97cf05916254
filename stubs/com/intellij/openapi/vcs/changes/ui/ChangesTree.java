// Stand-in for the host IDE's changes tree: only its default grouping keys are used here.
package com.intellij.openapi.vcs.changes.ui;

import javax.swing.JTree;
import java.util.List;

public abstract class ChangesTree extends JTree {
  public static final List<String> DEFAULT_GROUPING_KEYS = List.of("directory");
}
