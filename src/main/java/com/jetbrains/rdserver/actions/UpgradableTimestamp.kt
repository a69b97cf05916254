package com.jetbrains.rdserver.actions

/** A timestamp that has to be brought up to the host's actual state before an action may use it. */
abstract class UpgradableTimestamp<M : Any>(val key: ActionTimestampKey<*, M>, val model: M) : ActionTimestamp {
  abstract fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult<ActionTimestamp>
}
