// Stand-in for the protocol's file transmission request: a file the client offers to send.
package com.jetbrains.rd.ide.model

class FileTransmissionRequest(val fileName: String)
