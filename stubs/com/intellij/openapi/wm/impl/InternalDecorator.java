// Stand-in for the host IDE's decorator component around a tool window (header and content).
package com.intellij.openapi.wm.impl;

import javax.swing.JPanel;

public abstract class InternalDecorator extends JPanel {
}
