// Stand-in for the host IDE's watcher that keeps a tool window available while its content manager has contents.
package com.intellij.ide.impl;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

public final class ContentManagerWatcher {
  private ContentManagerWatcher() {
  }

  public static void watchContentManager(ToolWindow toolWindow, ContentManager contentManager) {
    toolWindow.setAvailable(contentManager.getContents().length > 0);
    contentManager.addContentManagerListener(new ContentManagerListener() {
      @Override
      public void contentAdded(ContentManagerEvent event) {
        toolWindow.setAvailable(true);
      }

      @Override
      public void contentRemoved(ContentManagerEvent event) {
        toolWindow.setAvailable(contentManager.getContents().length > 0);
      }
    });
  }
}
