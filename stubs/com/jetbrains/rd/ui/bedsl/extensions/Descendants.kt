// Stand-in for the UI model DSL's tree walks: the controls nested in a control, now or as they come.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** Runs the action for each nested control of the type, those there now and those added while the lifetime lives. */
fun <T : BeControl> applyToLiveDescendantsOfType(type: Class<T>, root: BeControl, lifetime: Lifetime, action: (T) -> Unit) {
  root.viewParts(lifetime) { partLifetime, part ->
    if (type.isInstance(part)) action(type.cast(part))
    applyToLiveDescendantsOfType(type, part, partLifetime, action)
  }
}

inline fun <reified T : BeControl> applyToLiveDescendantsOfType(root: BeControl, lifetime: Lifetime, noinline action: (T) -> Unit) =
  applyToLiveDescendantsOfType(T::class.java, root, lifetime, action)

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): List<T> {
  val found = ArrayList<T>()
  val snapshot = LifetimeDefinition()
  applyToLiveDescendantsOfType(type, this, snapshot) { found.add(it) }
  snapshot.terminate()
  return found
}

inline fun <reified T : BeControl> BeControl.descendantsOfType(): List<T> = descendantsOfType(T::class.java)
