package com.jetbrains.rdserver.actions

/** The outcome of upgrading a timestamp: the upgraded one, a failure, or a request to try again later. */
sealed class TimestampUpgradeResult<out T : ActionTimestamp> {
  class Success<out T : ActionTimestamp>(val timestamp: T) : TimestampUpgradeResult<T>()
  class Failure(val reason: String) : TimestampUpgradeResult<Nothing>()
  class RetryRequest(val reason: String) : TimestampUpgradeResult<Nothing>()
}
