// Stand-in for the IDE's rd integration: the scheduler that runs protocol work on the Swing event thread.
package com.jetbrains.rd.platform.protocol

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import com.jetbrains.rd.framework.IScheduler

object EdtScheduler {
  /** Queues the work on the event thread whatever dialogs are open. */
  val AnyModality: IScheduler = IScheduler { action -> application.invokeLater(action, ModalityState.any()) }
}
