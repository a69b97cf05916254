package com.jetbrains.rdserver.actions

/** The timestamps an action came with, one per key. */
class ActionTimestampSet(timestamps: Collection<UpgradableTimestamp<*>>) {
  private val byKey: Map<ActionTimestampKey<*, *>, UpgradableTimestamp<*>> = timestamps.associateBy { it.key }

  @Suppress("UNCHECKED_CAST")
  operator fun <T : ActionTimestamp> get(key: ActionTimestampKey<T, *>): T? = byKey[key] as T?
}
