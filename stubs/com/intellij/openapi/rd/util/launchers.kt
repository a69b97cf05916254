// Stand-in for the IDE's rd integration: coroutine launchers bound to a lifetime, built on the standard library's
// coroutines; each step of the block runs on the named thread while the lifetime lives, under the launching client.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.onTermination
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume

private val LOG = Logger.getInstance("com.intellij.openapi.rd.util.launchers")

private val backgroundExecutor: Executor = Executors.newCachedThreadPool { runnable ->
  Thread(runnable, "Lifetime background").apply { isDaemon = true }
}

/** Resumes each step through the executor under the given client, and only while the lifetime lives. */
private class LifetimeDispatcher(private val lifetime: Lifetime, private val clientId: ClientId, private val executor: Executor)
  : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
  override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = object : Continuation<T> {
    override val context: CoroutineContext get() = continuation.context
    override fun resumeWith(result: Result<T>) = executor.execute {
      if (lifetime.isAlive) ClientId.withClientId(clientId) { continuation.resumeWith(result) }
    }
  }
}

private fun <T> Lifetime.launchOn(executor: Executor, action: suspend () -> T, onResult: (Result<T>) -> Unit) {
  val dispatcher = LifetimeDispatcher(this, ClientId.current, executor)
  action.createCoroutine(object : Continuation<T> {
    override val context: CoroutineContext get() = dispatcher
    override fun resumeWith(result: Result<T>) = onResult(result)
  }).resume(Unit)
}

private fun logFailure(result: Result<Unit>) {
  result.exceptionOrNull()?.let { LOG.error("Coroutine failed", it) }
}

fun Lifetime.launchOnUi(action: suspend () -> Unit) = launchOn({ application.invokeLater(it) }, action, ::logFailure)

fun Lifetime.launchLongBackground(action: suspend () -> Unit) = launchOn(backgroundExecutor, action, ::logFailure)

/** Runs the block in the background; the future gives its result, and is cancelled when the lifetime ends first. */
fun <T> Lifetime.startUnderBackgroundProgressAsync(
  title: String,
  isIndeterminate: Boolean = true,
  project: Project? = null,
  action: suspend () -> T
): CompletableFuture<T> {
  val future = CompletableFuture<T>()
  val nested = createNested()
  nested.onTermination { future.cancel(false) }
  future.whenComplete { _, _ -> nested.terminate() }
  LOG.debug("Background task: $title")
  nested.launchOn(backgroundExecutor, action) { result ->
    result.fold({ future.complete(it) }, { future.completeExceptionally(it) })
  }
  return future
}
