// Stand-in for the host IDE's change list manager: keeps its listeners; the host here has no version control,
// so every kind of change is empty.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each listener until its disposable is disposed but never calls it, and every getter
 * returns an empty list or map, unlike IntelliJ, which reports the project's changes.
 */
public class ChangeListManagerImpl extends ChangeListManager {
  private final List<ChangeListListener> myListeners = new CopyOnWriteArrayList<>();

  public static ChangeListManagerImpl getInstanceImpl(Project project) {
    return (ChangeListManagerImpl)getInstance(project);
  }

  @Override
  public void addChangeListListener(ChangeListListener listener, Disposable disposable) {
    myListeners.add(listener);
    Disposer.register(disposable, () -> myListeners.remove(listener));
  }

  public List<Object> getChangeLists() {
    return List.of();
  }

  public List<Object> getDeletedFiles() {
    return List.of();
  }

  public List<Object> getModifiedWithoutEditing() {
    return List.of();
  }

  public Map<Object, Object> getSwitchedFilesMap() {
    return Map.of();
  }

  public Map<Object, Object> getSwitchedRoots() {
    return Map.of();
  }

  public List<Object> getLockedFolders() {
    return List.of();
  }

  public Map<Object, Object> getLogicallyLockedFolders() {
    return Map.of();
  }

  public List<Object> getUnversionedFilesPaths() {
    return List.of();
  }
}
