// Stand-in for the host IDE's event of a content manager: which content.
package com.intellij.ui.content;

import java.util.EventObject;

public class ContentManagerEvent extends EventObject {
  private final Content content;

  public ContentManagerEvent(Object source, Content content, int index) {
    super(source);
    this.content = content;
  }

  public Content getContent() {
    return content;
  }
}
