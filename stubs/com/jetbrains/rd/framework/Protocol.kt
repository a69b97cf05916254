// Stand-in for the rd protocol: the scheduler its models run their handlers on and the signal of models out of sync.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.Signal

/** Runs queued actions on its thread (the event thread for the host's protocol). */
fun interface IScheduler {
  fun queue(action: () -> Unit)
}

class Protocol(val name: String, val scheduler: IScheduler) {
  /** Names of the models that fell out of sync with the client. */
  val outOfSyncModels = Signal<List<String>>()
}
