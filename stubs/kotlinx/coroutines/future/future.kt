// Stand-in for the coroutine library's future bridges, built on the standard library's coroutines.
package kotlinx.coroutines.future

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Suspends until the stage completes; gives its value or throws its failure. */
suspend fun <T> CompletionStage<T>.await(): T = suspendCoroutine { continuation ->
  whenComplete { value, error ->
    if (error == null) continuation.resume(value)
    else continuation.resumeWithException((error as? CompletionException)?.cause ?: error)
  }
}

fun <T> CompletionStage<T>.asCompletableFuture(): CompletableFuture<T> = toCompletableFuture()
