// Stand-in for the host IDE's grouping of a changes tree: the active grouping keys; listeners learn when they change.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.project.Project;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

public class ChangesGroupingSupport {
  private final PropertyChangeSupport myChangeSupport;
  private Set<String> myGroupingKeys = Set.of();

  public ChangesGroupingSupport(Project project, Object source, boolean showConflictsNode) {
    myChangeSupport = new PropertyChangeSupport(source);
  }

  public Set<String> getGrouping() {
    return myGroupingKeys;
  }

  public void setGroupingKeysOrSkip(Set<String> groupingKeys) {
    Set<String> old = myGroupingKeys;
    myGroupingKeys = Set.copyOf(groupingKeys);
    myChangeSupport.firePropertyChange("groupingKeys", old, myGroupingKeys);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    myChangeSupport.addPropertyChangeListener(listener);
  }
}
