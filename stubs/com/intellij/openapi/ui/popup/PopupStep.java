// Stand-in for the host IDE's popup step: one level of a step-driven popup.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  String getTitle();

  /** What follows choosing the value: the next step, or FINAL_CHOICE. */
  PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

  boolean hasSubstep(T selectedValue);

  void canceled();

  Runnable getFinalRunnable();
}
