package com.jetbrains.rdserver.protocol

/** Manages the listeners of each client's protocol extensions. */
class PerClientProtocolExtListenerManager
