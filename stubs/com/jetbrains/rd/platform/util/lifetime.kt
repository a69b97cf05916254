// Stand-in for the IDE's rd integration: the lifetime of a component manager (application, project, session).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime

private val LIFETIME_KEY = Key.create<Lifetime>("ComponentManager.lifetime")

/** A lifetime that ends when the owner is disposed; one per owner. */
val ComponentManager.lifetime: Lifetime
  get() = synchronized(this) {
    getUserData(LIFETIME_KEY) ?: defineNestedLifetime().also { putUserData(LIFETIME_KEY, it) }
  }
