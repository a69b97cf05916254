/*
 * Groups a session's key, optional label, lifetime and listener into one value.
 */
package com.jetbrains.rdserver.session

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * As a data class, equality and hashing compare all four fields, including lifetime and listener.
 */
data class SessionEntry(val key: String, val label: String?, val lifetime: LifetimeDefinition, val listener: SessionListener)
