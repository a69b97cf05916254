// Stand-in for the rd library's call endpoint: the model's owner sets the handler, the other side starts calls.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IScheduler
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime

class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  fun set(handler: (TReq) -> TRes) = set { _, request -> RdTask.fromResult(handler(request)) }

  /** The handler runs on the handler scheduler (at once without one); the task completes when it has run. */
  fun set(cancellationScheduler: IScheduler?, handlerScheduler: IScheduler?, handler: (TReq) -> TRes) = set { _, request ->
    RdTask<TRes>().also { task ->
      val run = { task.result.set(runCatching { handler(request) }.fold({ RdTaskResult.Success(it) }, { RdTaskResult.Fault(it) })) }
      if (handlerScheduler == null) run() else handlerScheduler.queue(run)
    }
  }

  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> = (handler ?: error("no handler is set")).invoke(lifetime, request)
}
