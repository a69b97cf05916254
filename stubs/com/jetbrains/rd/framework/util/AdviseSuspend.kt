// Stand-in for the rd library's suspending advise: each value starts the handler as a coroutine on the scheduler.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.IScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.ISource
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, scheduler: IScheduler, handler: suspend (T) -> Unit) =
  advise(lifetime) { value ->
    scheduler.queue {
      if (lifetime.isAlive) handler.startCoroutine(value, Continuation(EmptyCoroutineContext) { it.getOrThrow() })
    }
  }
