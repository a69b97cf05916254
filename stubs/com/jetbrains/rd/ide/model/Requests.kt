// Stand-in for the protocol's asynchronous request models: the client sends batches of requests, the host answers.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal

class RdAsyncDocumentModel(val protocol: Protocol) {
  val requests = Signal<List<RdRequest>>()
  val responses = Signal<List<RdResponse>>()
}

abstract class RdRequest(val id: Int)

abstract class RdResponse(val requestId: Int)

class RdFailureResponse(val throwableText: String, requestId: Int) : RdResponse(requestId)
