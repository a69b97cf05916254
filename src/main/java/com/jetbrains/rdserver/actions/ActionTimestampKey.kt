package com.jetbrains.rdserver.actions

/** Names one kind of timestamp [T] whose protocol model is [M]. */
class ActionTimestampKey<T : ActionTimestamp, M : Any>(val name: String)
