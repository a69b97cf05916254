package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.lifetime.onTermination
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Host data contexts that the thin client refers to by id. */
class BeHostRemoteDataContextManager {
  companion object {
    fun getInstance(): BeHostRemoteDataContextManager = service()
  }

  private val contexts = ConcurrentHashMap<String, DataContext>()
  private val lastId = AtomicInteger()

  /** Gives the context an id that stands for as long as the lifetime lives; null when it has ended. */
  fun registerContext(dataContext: DataContext, lifetime: Lifetime): String? {
    if (lifetime.isNotAlive) return null
    val id = "context-${lastId.incrementAndGet()}"
    contexts[id] = dataContext
    lifetime.onTermination { contexts.remove(id) }
    return id
  }
}
