// Stand-in for the rd library's task: the answer to a call, set once it is known.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.reactive.OptProperty

class RdTask<T> {
  val result = OptProperty<RdTaskResult<T>>()

  fun set(value: T) = result.set(RdTaskResult.Success(value))

  companion object {
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().also { it.set(value) }
  }
}
