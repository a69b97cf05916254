package com.jetbrains.rdserver.d

import com.intellij.openapi.components.service

/** The defaults a new guest connection gets: how many guest slots a session offers. */
class ConnectionDefaults {
  @Volatile
  var slots: Int = 1

  /** The defaults as they are now. */
  fun current(): Slots = Slots(slots)

  class Slots(private val count: Int) {
    fun value(): Int = count
  }

  companion object {
    val instance: ConnectionDefaults get() = service()
  }
}
