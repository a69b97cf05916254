// Stand-in for the host IDE's modality state of queued event-thread work.
package com.intellij.openapi.application;

public final class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState any() {
    return NON_MODAL;
  }
}
