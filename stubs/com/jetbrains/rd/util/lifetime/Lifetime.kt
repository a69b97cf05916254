// Stand-in for the rd library's lifetimes: a tree of nested lifetimes; terminating one terminates its
// children and runs its termination actions, newest first.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile
  internal var alive = true
    private set

  companion object {
    /** A lifetime that never ends. */
    val Eternal: Lifetime = LifetimeDefinition()
  }

  /** Adds an action to run on termination; runs it at once when already terminated. */
  internal fun addAction(action: () -> Unit) {
    val added = synchronized(actions) { if (alive) actions.add(action) else false }
    if (!added) action()
  }

  internal fun removeAction(action: () -> Unit) {
    synchronized(actions) { actions.remove(action) }
  }

  fun onTermination(action: () -> Unit) = addAction(action)

  fun createNested(): LifetimeDefinition {
    val child = LifetimeDefinition()
    val terminateChild = { child.terminate() }
    addAction(terminateChild)
    child.addAction { removeAction(terminateChild) }
    return child
  }

  internal fun terminateInternal() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) action()
  }
}

class LifetimeDefinition() : Lifetime() {
  constructor(parent: Lifetime) : this() {
    val terminateThis = { terminate() }
    parent.addAction(terminateThis)
    addAction { parent.removeAction(terminateThis) }
  }

  val lifetime: Lifetime get() = this

  fun terminate() = terminateInternal()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun Lifetime.onTermination(action: () -> Unit) = addAction(action)

/** Gives each `next()` a new nested lifetime and terminates the one before it. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): Lifetime {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
    current = null
  }
}
