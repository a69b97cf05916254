package com.jetbrains.rdserver.vcs

// A rebuilt tree keeps the ids of the nodes that did not change, so that the client's copy changes only where the tree did.

/**
 * Gives each new node the id of the old node at the same place with the same presentation, provided its children
 * all got the ids of that old node's children (the client's item lists its children's ids).
 */
internal fun tryReuseOldIds(oldNodes: List<Node>, newNodes: List<Node>) {
  val unmatched = oldNodes.toMutableList()
  for (node in newNodes) {
    val old = unmatched.firstOrNull { it.presentation == node.presentation } ?: continue
    unmatched.remove(old)
    tryReuseOldIds(old.children, node.children)
    if (node.children.map { it.nodeId } == old.children.map { it.nodeId }) node.nodeId = old.nodeId
  }
}

/** Gives each new leaf that still has a new id the id of an old leaf with the same presentation anywhere in the old tree. */
internal fun tryReuseOldLeafNodes(oldNodes: List<Node>, newNodes: List<Node>) {
  val oldAll = oldNodes.flatMap { it.withDescendants() }
  val oldIds = oldAll.mapTo(HashSet()) { it.nodeId }
  val newAll = newNodes.flatMap { it.withDescendants() }
  val usedIds = newAll.mapTo(HashSet()) { it.nodeId }
  val oldLeaves = oldAll.filter { it.children.isEmpty() && it.nodeId !in usedIds }.toMutableList()
  for (leaf in newAll.filter { it.children.isEmpty() && it.nodeId !in oldIds }) {
    val old = oldLeaves.firstOrNull { it.presentation == leaf.presentation } ?: continue
    oldLeaves.remove(old)
    leaf.nodeId = old.nodeId
  }
}

private fun Node.withDescendants(): List<Node> = listOf(this) + children.flatMap { it.withDescendants() }
