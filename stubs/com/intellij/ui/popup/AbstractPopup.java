// Stand-in for the host IDE's popup: content, title and listeners. Headless, showing opens no window: a registered
// UiInterceptor is asked first and may take the popup; otherwise the popup tells its listeners and records it is visible.
package com.intellij.ui.popup;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.UiInterceptors;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbstractPopup implements JBPopup {
  private final JComponent myContent;
  private final JComponent myTitle;
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  private Computable<Boolean> myCancelCallback;
  private Runnable myFinalRunnable;
  private RelativePoint myShownAt;
  private Point myLocation = new Point();
  private boolean myVisible;
  private boolean myDisposed;
  private boolean myOk;

  /** The title component (may be null) is the one shown in the content's caption. */
  public AbstractPopup(JComponent content, JComponent title) {
    myContent = content;
    myTitle = title;
  }

  public JComponent getTitle() {
    return myTitle;
  }

  public void setCancelCallback(Computable<Boolean> callback) {
    myCancelCallback = callback;
  }

  /** Tells the listeners the popup is about to be shown. */
  public void notifyListeners() {
    for (JBPopupListener listener : myListeners) listener.beforeShown(new LightweightWindowEvent(this));
  }

  private void doShow(RelativePoint point) {
    if (UiInterceptors.tryIntercept(this, point)) return;
    notifyListeners();
    myShownAt = point;
    if (point != null) myLocation = point.getScreenPoint();
    myVisible = true;
  }

  @Override
  public void showUnderneathOf(Component aComponent) {
    doShow(new RelativePoint(aComponent, new Point(0, aComponent.getHeight())));
  }

  @Override
  public void show(RelativePoint point) {
    doShow(point);
  }

  @Override
  public void showInScreenCoordinates(Component owner, Point point) {
    Point inOwner = new Point(point);
    SwingUtilities.convertPointFromScreen(inOwner, owner);
    doShow(new RelativePoint(owner, inOwner));
  }

  @Override
  public void showInBestPositionFor(DataContext dataContext) {
    // Nothing picks a position here: the popup is shown with no point, so its owner is null and
    // its location keeps its last value, whereas IntelliJ's popup places itself by the data
    // context.
    doShow(null);
  }

  @Override
  public void showInBestPositionFor(Editor editor) {
    doShow(null);
  }

  @Override
  public void showInCenterOf(Component aComponent) {
    doShow(new RelativePoint(aComponent, new Point(aComponent.getWidth() / 2, aComponent.getHeight() / 2)));
  }

  @Override
  public void showInFocusCenter() {
    doShow(null);
  }

  @Override
  public void show(Component owner) {
    doShow(new RelativePoint(owner, new Point()));
  }

  @Override
  public void showCenteredInCurrentWindow(Project project) {
    doShow(null);
  }

  @Override
  public void setFinalRunnable(Runnable finalRunnable) {
    myFinalRunnable = finalRunnable;
  }

  @Override
  public Component getOwner() {
    return myShownAt == null ? null : myShownAt.getComponent();
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public boolean isVisible() {
    return myVisible;
  }

  @Override
  public void setCaption(String title) {
    if (myTitle instanceof JLabel) ((JLabel)myTitle).setText(title);
  }

  /**
   * The ad text is ignored in this stub, unlike IntelliJ's popup, which shows it at the popup's
   * bottom.
   */
  @Override
  public void setAdText(String s, int alignment) {
  }

  @Override
  public void setUiVisible(boolean uiVisible) {
    myContent.setVisible(uiVisible);
  }

  @Override
  public void addListener(JBPopupListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeListener(JBPopupListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public <T> T getUserData(Class<T> userDataClass) {
    // Always null in this stub, which stores no user data, unlike IntelliJ's popup, which returns
    // a stored object of the requested class.
    return null;
  }

  @Override
  public void setDataProvider(DataProvider dataProvider) {
    DataManager.registerDataProvider(myContent, dataProvider);
  }

  @Override
  public boolean isFocused() {
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, myContent);
  }

  @Override
  public boolean isNativePopup() {
    return false;
  }

  @Override
  public JComponent getContent() {
    return myContent;
  }

  @Override
  public void moveToFitScreen() {
    // headless: no screen to fit
  }

  @Override
  public void setMinimumSize(Dimension size) {
    myContent.setMinimumSize(size);
  }

  @Override
  public void setSize(Dimension size) {
    myContent.setSize(size);
  }

  /**
   * The focus request is ignored here, while IntelliJ's popup keeps it for when the popup is
   * shown.
   */
  @Override
  public void setRequestFocus(boolean requestFocus) {
  }

  @Override
  public boolean canClose() {
    return myCancelCallback == null || myCancelCallback.compute();
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public void cancel() {
    cancel(null);
  }

  @Override
  public void closeOk(InputEvent e) {
    myOk = true;
    cancel(e);
  }

  @Override
  public void pack(boolean width, boolean height) {
    Dimension preferred = myContent.getPreferredSize();
    Dimension size = myContent.getSize();
    myContent.setSize(width ? preferred.width : size.width, height ? preferred.height : size.height);
  }

  @Override
  public boolean isCancelKeyEnabled() {
    // Always true here, while IntelliJ's popup builder can turn the cancel key off.
    return true;
  }

  @Override
  public Point getBestPositionFor(DataContext dataContext) {
    // Gives the last recorded location instead of working one out from the data context.
    return new Point(myLocation);
  }

  /** Closes the popup unless its cancel callback objects: listeners learn it closed, then it is disposed. */
  @Override
  public void cancel(InputEvent e) {
    if (myDisposed || !canClose()) return;
    myVisible = false;
    for (JBPopupListener listener : myListeners) listener.onClosed(new LightweightWindowEvent(this, myOk));
    if (myFinalRunnable != null) myFinalRunnable.run();
    Disposer.dispose(this);
  }

  @Override
  public Dimension getSize() {
    return myContent.getSize();
  }

  @Override
  public Point getLocationOnScreen() {
    return new Point(myLocation);
  }

  @Override
  public boolean isModalContext() {
    return false;
  }

  @Override
  public void setLocation(Point screenPoint) {
    myLocation = new Point(screenPoint);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    if (e.getKeyCode() != KeyEvent.VK_ESCAPE) return false;
    cancel(e);
    return true;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    myVisible = false;
  }
}
