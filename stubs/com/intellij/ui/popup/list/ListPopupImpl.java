// Stand-in for the host IDE's list popup: a popup showing a list step's values in a JList.
package com.intellij.ui.popup.list;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.popup.AbstractPopup;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class ListPopupImpl extends AbstractPopup implements ListPopup {
  private final Project myProject;
  private final ListPopupStep<?> myStep;
  private final JList<Object> myList;

  public ListPopupImpl(Project project, ListPopupStep<?> step) {
    this(project, step, new JList<>(step.getValues().toArray()));
  }

  @SuppressWarnings("unchecked")
  private ListPopupImpl(Project project, ListPopupStep<?> step, JList<Object> list) {
    super(new JBScrollPane(list), step.getTitle() == null ? null : new JLabel(step.getTitle()));
    myProject = project;
    myStep = step;
    myList = list;
    // Cells show only the step's text for each value, unlike IntelliJ's list popup renderer, which
    // also draws icons and separators.
    DefaultListCellRenderer renderer = new DefaultListCellRenderer();
    list.setCellRenderer((l, value, index, selected, focused) ->
      renderer.getListCellRendererComponent(l, ((ListPopupStep<Object>)step).getTextFor(value), index, selected, focused));
  }

  public Project getProject() {
    return myProject;
  }

  @Override
  public ListPopupStep getListStep() {
    return myStep;
  }

  public JList<Object> getList() {
    return myList;
  }
}
