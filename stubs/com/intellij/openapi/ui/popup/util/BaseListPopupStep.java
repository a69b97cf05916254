// Stand-in for the host IDE's plain list popup step: a title and values shown by their text.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the values, shows each as selectable by String.valueOf with no icon, and ends the popup
 * on any choice with no substep.
 */
public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final String myTitle;
  private final List<T> myValues;
  private Runnable myFinalRunnable;

  public BaseListPopupStep(String title, List<? extends T> values) {
    myTitle = title;
    myValues = new ArrayList<>(values);
  }

  @Override
  public String getTitle() {
    return myTitle;
  }

  @Override
  public List<T> getValues() {
    return myValues;
  }

  @Override
  public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(T selectedValue) {
    return false;
  }

  @Override
  public void canceled() {
  }

  @Override
  public Runnable getFinalRunnable() {
    return myFinalRunnable;
  }

  public void setFinalRunnable(Runnable runnable) {
    myFinalRunnable = runnable;
  }

  @Override
  public boolean isSelectable(T value) {
    return true;
  }

  @Override
  public Icon getIconFor(T value) {
    return null;
  }

  @Override
  public String getTextFor(T value) {
    return String.valueOf(value);
  }

  @Override
  public int getDefaultOptionIndex() {
    return 0;
  }
}
