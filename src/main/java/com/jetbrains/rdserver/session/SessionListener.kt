package com.jetbrains.rdserver.session

/** Listens to one relay session; [relayName] describes the user the relay serves, if known. */
class SessionListener(val relayName: String?)
