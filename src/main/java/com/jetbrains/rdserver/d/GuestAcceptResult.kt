package com.jetbrains.rdserver.d

/** Whether the host let a guest in. */
enum class GuestAcceptResult { ACCEPT, REJECT }
