// Stand-in for the host IDE's content manager: the contents of a tool window, one of them selected.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ContentManager extends Disposable {
  JComponent getComponent();

  void addContent(Content content);

  Content[] getContents();

  Content getSelectedContent();

  void setSelectedContent(Content content);

  void addContentManagerListener(ContentManagerListener listener);

  default ContentFactory getFactory() {
    return ContentFactory.getInstance();
  }
}
