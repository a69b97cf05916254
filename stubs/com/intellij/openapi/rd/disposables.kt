// Stand-in for the IDE's rd integration: bridges between lifetimes and disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.onTermination

/** A disposable that is disposed when the lifetime ends; disposing it first ends its nested lifetime. */
fun Lifetime.createNestedDisposable(debugName: String = "createNestedDisposable"): Disposable {
  val nested = createNested()
  val disposable = Disposer.newDisposable(debugName)
  Disposer.register(disposable) { nested.terminate() }
  nested.onTermination { Disposer.dispose(disposable) }
  return disposable
}

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition {
  val definition = LifetimeDefinition()
  val child = Disposable { definition.terminate() }
  Disposer.register(this, child)
  definition.onTermination { Disposer.dispose(child) }
  return definition
}
