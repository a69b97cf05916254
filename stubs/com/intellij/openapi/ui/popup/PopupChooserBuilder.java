// Stand-in for the host IDE's chooser popup builder over a JList, JTable or JTree: records the settings and
// builds an AbstractPopup (title panel and the chooser in a scroll pane).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.ListComponentUpdater;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.Processor;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.*;

/**
 * Records settings on a JList, JTable or JTree, and createPopup puts the chooser in a scroll pane
 * under an optional title bar, then passes the stored cancel callback, ad text, focus flag,
 * minimum size, listeners and keystrokes to an AbstractPopup. Unlike IntelliJ's builder, many
 * setters here, including every chosen-item callback, only return the builder.
 */
public class PopupChooserBuilder<T> implements IPopupChooserBuilder<T> {
  private final JComponent myChooserComponent;
  private String myTitle;
  private JComponent mySouthComponent;
  private JComponent myEastComponent;
  private boolean myRequestFocus = true;
  private ActiveComponent myCommandButton;
  private Component mySettingButton;
  private Dimension myMinSize;
  private final Map<KeyStroke, ActionListener> myKeyboardActions = new LinkedHashMap<>();
  private Computable<Boolean> myCancelCallback;
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private Function<? super T, String> myItemsNamer;
  private String myAdText;
  private int myAdAlignment = SwingConstants.LEFT;
  private int myVisibleRowCount = 15;
  private boolean myAutoselectOnMouseMove = true;
  private boolean myAutoPackHeightOnFiltering = true;
  private JScrollPane myScrollPane;

  public PopupChooserBuilder(JList<T> list) {
    myChooserComponent = list;
  }

  public PopupChooserBuilder(JTable table) {
    myChooserComponent = table;
  }

  public PopupChooserBuilder(JTree tree) {
    myChooserComponent = tree;
  }

  @SuppressWarnings("unchecked")
  private JList<T> list() {
    return myChooserComponent instanceof JList ? (JList<T>)myChooserComponent : null;
  }

  @Override
  public PopupChooserBuilder<T> setTitle(String title) {
    myTitle = title;
    return this;
  }

  /**
   * The callback is dropped, so choosing an item calls nothing, while IntelliJ's builder calls it
   * with the chosen item.
   */
  @Override
  public IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    return this;
  }

  @Override
  public IPopupChooserBuilder<T> setItemsChosenCallback(Consumer<? super Set<T>> callback) {
    return this;
  }

  public PopupChooserBuilder<T> setItemChoosenCallback(Runnable runnable) {
    return this;
  }

  public PopupChooserBuilder<T> setSouthComponent(JComponent cmp) {
    mySouthComponent = cmp;
    return this;
  }

  public PopupChooserBuilder<T> setEastComponent(JComponent cmp) {
    myEastComponent = cmp;
    return this;
  }

  public PopupChooserBuilder<T> setCouldPin(Processor<? super JBPopup> callback) {
    return this;
  }

  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
    return this;
  }

  /**
   * Ignored here, as are the movable, modal, pin and cancel-on-click settings, which in IntelliJ
   * shape the built popup.
   */
  public PopupChooserBuilder<T> setResizable(boolean forceResizable) {
    return this;
  }

  public PopupChooserBuilder<T> setMovable(boolean forceMovable) {
    return this;
  }

  public PopupChooserBuilder<T> setDimensionServiceKey(String key) {
    return this;
  }

  public PopupChooserBuilder<T> setUseDimensionServiceForXYLocation(boolean use) {
    return this;
  }

  public PopupChooserBuilder<T> setCommandButton(ActiveComponent commandButton) {
    myCommandButton = commandButton;
    return this;
  }

  public PopupChooserBuilder<T> setSettingButton(Component button) {
    mySettingButton = button;
    return this;
  }

  public PopupChooserBuilder<T> setModalContext(boolean modalContext) {
    return this;
  }

  public PopupChooserBuilder<T> setMinSize(Dimension dimension) {
    myMinSize = dimension;
    return this;
  }

  public PopupChooserBuilder<T> registerKeyboardAction(KeyStroke keyStroke, ActionListener actionListener) {
    myKeyboardActions.put(keyStroke, actionListener);
    return this;
  }

  public PopupChooserBuilder<T> addAdditionalChooseKeystroke(KeyStroke keyStroke) {
    return this;
  }

  public PopupChooserBuilder<T> setCancelKeyEnabled(boolean enabled) {
    return this;
  }

  public PopupChooserBuilder<T> setCancelCallback(Computable<Boolean> callback) {
    myCancelCallback = callback;
    return this;
  }

  public PopupChooserBuilder<T> setCancelOnClickOutside(boolean cancelOnClickOutside) {
    return this;
  }

  public PopupChooserBuilder<T> setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) {
    return this;
  }

  public PopupChooserBuilder<T> addListener(JBPopupListener listener) {
    myListeners.add(listener);
    return this;
  }

  /**
   * The namer is only stored and read back by getItemsNamer, and createPopup adds no filtering,
   * unlike IntelliJ, where the namer filters items by typed text.
   */
  public PopupChooserBuilder<T> setFilteringEnabled(Function<Object, String> namer) {
    myItemsNamer = namer;
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setNamerForFiltering(Function<? super T, String> namer) {
    myItemsNamer = namer;
    return this;
  }

  public Function<? super T, String> getItemsNamer() {
    return myItemsNamer;
  }

  public PopupChooserBuilder<T> setAutoSelectIfEmpty(boolean autoSelect) {
    return this;
  }

  @Override
  public IPopupChooserBuilder<T> setSelectionMode(int selection) {
    if (myChooserComponent instanceof JList) ((JList<?>)myChooserComponent).setSelectionMode(selection);
    if (myChooserComponent instanceof JTable) ((JTable)myChooserComponent).setSelectionMode(selection);
    return this;
  }

  @Override
  public IPopupChooserBuilder<T> setSelectedValue(T preselection, boolean shouldScroll) {
    if (list() != null) list().setSelectedValue(preselection, shouldScroll);
    return this;
  }

  @Override
  public IPopupChooserBuilder<T> setItemSelectedCallback(Consumer<? super T> c) {
    return this;
  }

  @Override
  public IPopupChooserBuilder<T> setFont(Font f) {
    myChooserComponent.setFont(f);
    return this;
  }

  @Override
  public IPopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) {
    if (list() != null) list().setCellRenderer(renderer);
    return this;
  }

  /** Replaces the list's items (and shows it busy) while a background search fills it. */
  public ListComponentUpdater getBackgroundUpdater() {
    return new ListComponentUpdater() {
      @Override
      @SuppressWarnings("unchecked")
      public void replaceModel(List<?> data) {
        if (list() != null) ((JList<Object>)(JList<?>)list()).setListData(data.toArray());
      }

      @Override
      public void paintBusy(boolean paintBusy) {
        myChooserComponent.setCursor(Cursor.getPredefinedCursor(paintBusy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
      }
    };
  }

  public IPopupChooserBuilder<T> withHintUpdateSupply() {
    return this;
  }

  public PopupChooserBuilder<T> setContentSplitter(JBSplitter splitter) {
    return this;
  }

  public PopupChooserBuilder<T> setAdText(String ad) {
    return setAdText(ad, SwingConstants.LEFT);
  }

  public PopupChooserBuilder<T> setAdText(String ad, int alignment) {
    myAdText = ad;
    myAdAlignment = alignment;
    return this;
  }

  public IPopupChooserBuilder<T> setAccessibleName(String title) {
    myChooserComponent.getAccessibleContext().setAccessibleName(title);
    return this;
  }

  public int getVisibleRowCount() {
    return myVisibleRowCount;
  }

  @Override
  public IPopupChooserBuilder<T> setVisibleRowCount(int visibleRowCount) {
    myVisibleRowCount = visibleRowCount;
    if (list() != null) list().setVisibleRowCount(visibleRowCount);
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setCloseOnEnter(boolean closeOnEnter) {
    return this;
  }

  public PopupChooserBuilder<T> setFocusOwners(Component[] focusOwners) {
    return this;
  }

  public PopupChooserBuilder<T> setAlpha(float alpha) {
    return this;
  }

  public PopupChooserBuilder<T> setMayBeParent(boolean mayBeParent) {
    return this;
  }

  public PopupChooserBuilder<T> setAutoselectOnMouseMove(boolean doAutoSelect) {
    myAutoselectOnMouseMove = doAutoSelect;
    return this;
  }

  public boolean isAutoselectOnMouseMove() {
    return myAutoselectOnMouseMove;
  }

  public IPopupChooserBuilder<T> setAutoPackHeightOnFiltering(boolean autoPackHeightOnFiltering) {
    myAutoPackHeightOnFiltering = autoPackHeightOnFiltering;
    return this;
  }

  public boolean isAutoPackHeightOnFiltering() {
    return myAutoPackHeightOnFiltering;
  }

  public JScrollPane getScrollPane() {
    if (myScrollPane == null) myScrollPane = new JBScrollPane();
    return myScrollPane;
  }

  public JComponent getChooserComponent() {
    return myChooserComponent;
  }

  public JComponent getPreferableFocusComponent() {
    return myChooserComponent;
  }

  protected void addCenterComponentToContentPane(JPanel contentPane, JComponent component) {
    contentPane.add(component, BorderLayout.CENTER);
  }

  @Override
  public JBPopup createPopup() {
    JPanel contentPane = new JPanel(new BorderLayout());
    JLabel title = null;
    if (myTitle != null) {
      title = new JLabel(myTitle);
      JPanel titlePanel = new JPanel(new BorderLayout());
      titlePanel.add(title, BorderLayout.CENTER);
      if (mySettingButton != null) titlePanel.add(mySettingButton, BorderLayout.WEST);
      if (myCommandButton != null) titlePanel.add(myCommandButton.getComponent(), BorderLayout.EAST);
      contentPane.add(titlePanel, BorderLayout.NORTH);
    }
    JScrollPane scrollPane = getScrollPane();
    scrollPane.setViewportView(myChooserComponent);
    addCenterComponentToContentPane(contentPane, scrollPane);
    if (mySouthComponent != null) contentPane.add(mySouthComponent, BorderLayout.SOUTH);
    if (myEastComponent != null) contentPane.add(myEastComponent, BorderLayout.EAST);

    AbstractPopup popup = new AbstractPopup(contentPane, title);
    popup.setCancelCallback(myCancelCallback);
    popup.setAdText(myAdText, myAdAlignment);
    popup.setRequestFocus(myRequestFocus);
    if (myMinSize != null) popup.setMinimumSize(myMinSize);
    myListeners.forEach(popup::addListener);
    myKeyboardActions.forEach((key, action) -> myChooserComponent.registerKeyboardAction(action, key, JComponent.WHEN_FOCUSED));
    return popup;
  }
}
