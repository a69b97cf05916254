package com.jetbrains.rdserver.permissions.ui

/** An access level as the user reads it: `READ_ONLY` -> "Read only". */
fun Enum<*>.present(): String = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
