// Stand-in for the host IDE's popup interface: what callers do with any popup (show it, listen to it, close it).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public interface JBPopup extends Disposable {
  void showUnderneathOf(Component aComponent);

  void show(RelativePoint point);

  void showInScreenCoordinates(Component owner, Point point);

  void showInBestPositionFor(DataContext dataContext);

  void showInBestPositionFor(Editor editor);

  void showInCenterOf(Component aComponent);

  void showInFocusCenter();

  void show(Component owner);

  void showCenteredInCurrentWindow(Project project);

  void setFinalRunnable(Runnable finalRunnable);

  Component getOwner();

  boolean isDisposed();

  boolean isVisible();

  void setCaption(String title);

  void setAdText(String s, int alignment);

  void setUiVisible(boolean uiVisible);

  void addListener(JBPopupListener listener);

  void removeListener(JBPopupListener listener);

  <T> T getUserData(Class<T> userDataClass);

  void setDataProvider(DataProvider dataProvider);

  boolean isFocused();

  boolean isNativePopup();

  JComponent getContent();

  void moveToFitScreen();

  void setMinimumSize(Dimension size);

  void setSize(Dimension size);

  void setRequestFocus(boolean requestFocus);

  boolean canClose();

  boolean isPersistent();

  void cancel();

  void closeOk(InputEvent e);

  void pack(boolean width, boolean height);

  boolean isCancelKeyEnabled();

  Point getBestPositionFor(DataContext dataContext);

  void cancel(InputEvent e);

  Dimension getSize();

  Point getLocationOnScreen();

  boolean isModalContext();

  void setLocation(Point screenPoint);

  boolean dispatchKeyEvent(KeyEvent e);
}
