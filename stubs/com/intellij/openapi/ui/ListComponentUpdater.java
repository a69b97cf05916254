// Stand-in for the host IDE's updater of a chooser's list while a background search fills it.
package com.intellij.openapi.ui;

import java.util.List;

public interface ListComponentUpdater {
  void replaceModel(List<?> data);

  void paintBusy(boolean paintBusy);
}
