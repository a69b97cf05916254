// Stand-in for the rd library's spin wait: polls a condition until it holds or the time is up.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.time.Duration

object SpinWait {
  fun spinUntil(timeoutMs: Long, condition: () -> Boolean): Boolean =
    spinUntil(Lifetime.Eternal, Duration.ofMillis(timeoutMs), condition)

  fun spinUntil(lifetime: Lifetime, timeout: Duration, condition: () -> Boolean): Boolean {
    val deadline = System.nanoTime() + timeout.toNanos()
    while (lifetime.isAlive) {
      if (condition()) return true
      if (System.nanoTime() >= deadline) return false
      Thread.sleep(1)
    }
    return false
  }
}
