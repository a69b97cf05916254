package com.jetbrains.rdserver.actions

/** The timestamps an action came with, one per key. */
class ActionTimestampSet
