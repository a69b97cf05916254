package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap

/** The delegates that execute a guest's document requests, one per request class. */
object BackendAsyncRequestDelegates {
  /** Executes one kind of request and hands its response(s) to the consumer. */
  fun interface Delegate<in T : RdRequest> {
    suspend fun execute(session: GuestProjectSession, request: T, consumer: (RdResponse) -> Unit)
  }

  private val delegates = ConcurrentHashMap<Class<out RdRequest>, Delegate<*>>()

  /** Registers the delegate of the request class for as long as the lifetime lives. */
  fun <T : RdRequest> register(lifetime: Lifetime, requestClass: Class<T>, delegate: Delegate<T>) =
    delegates.addUnique(lifetime, requestClass, delegate)

  @Suppress("UNCHECKED_CAST")
  fun getDelegate(request: RdRequest): Delegate<RdRequest>? = delegates[request.javaClass] as Delegate<RdRequest>?
}
