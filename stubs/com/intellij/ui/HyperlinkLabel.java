// Stand-in for the host IDE's hyperlink label: a label that tells its hyperlink listeners when it is clicked.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class HyperlinkLabel extends JLabel {
  private String myHyperlinkTarget;

  public HyperlinkLabel(String text) {
    super(text);
  }

  public void setHyperlinkTarget(String url) {
    myHyperlinkTarget = url;
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        listener.hyperlinkUpdate(new HyperlinkEvent(HyperlinkLabel.this, HyperlinkEvent.EventType.ACTIVATED, null, myHyperlinkTarget));
      }
    });
  }
}
