// Stand-in for a hidden-call holder of the protocol models: empty; nothing links the hidden call sites.
package com.jetbrains.rd.ide.model

class BootstrapHost
