// Stand-in for the host IDE's table of the show-usages popup.
package com.intellij.find.actions;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ShowUsagesTable extends JTable {
  public ShowUsagesTable(TableModel model) {
    super(model);
  }
}
