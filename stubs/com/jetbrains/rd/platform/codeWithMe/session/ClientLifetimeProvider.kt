// Stand-in for the IDE's rd integration: tells the state of a client's connection, as flags.
package com.jetbrains.rd.platform.codeWithMe.session

interface ClientLifetimeProvider {
  class State(val flags: Int) {
    fun hasFlag(flag: Int): Boolean = (flags and flag) == flag
  }

  fun currentState(): State?
}
