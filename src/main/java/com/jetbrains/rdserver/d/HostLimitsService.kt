package com.jetbrains.rdserver.d

import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire

/** A project's limit on the number of guests; tells its listeners when the limit or the number of guests changes. */
class HostLimitsService {
  private val changes = Signal<Unit>()

  /** The most guests the project takes, or null for no limit. */
  var userLimit: Int? = null
    set(value) { field = value; changes.fire() }

  var userCount: Int = 0
    set(value) { field = value; changes.fire() }

  fun isUserLimitReached(): Boolean = userLimit?.let { userCount >= it } ?: false

  fun limitChanges(): ISource<Unit> = changes
}
