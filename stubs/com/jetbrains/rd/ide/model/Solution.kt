// Stand-in for the protocol's solution models: a guest's solution and the map of solutions a client opens.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class Solution(val protocol: Protocol) {
  val documentsOperationModel = DocumentsOperationModel(protocol)
  val writeLockAcquired = Signal<WriteLockInfo>()
  internal val filterProvider = FilterProviderModel()
}

val Solution.filterProviderModel: FilterProviderModel get() = filterProvider

class SolutionModel {
  val solutions = ViewableMap<String, Solution>()
}

class WriteLockHolderToIndex(val name: String, val index: Int)

/** Who held the write lock, in order; copied when made, as the protocol would send it. */
class WriteLockInfo(holders: List<WriteLockHolderToIndex>, sequence: List<Int>) {
  val holders = holders.toList()
  val sequence = sequence.toList()
}
