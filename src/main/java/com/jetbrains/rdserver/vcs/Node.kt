package com.jetbrains.rdserver.vcs

import java.awt.Color
import javax.swing.Icon

/** A node of the local changes tree as the client gets it; [nodeId] may be replaced by the id of an equal old node. */
internal class Node(var nodeId: Int, val presentation: PresentationModel) {
  val children = mutableListOf<Node>()

  data class PresentationModel(val text: String, val icon: Icon?, val isHelperNode: Boolean, val backgroundColor: Color?)

  override fun toString(): String = "Node($nodeId, ${presentation.text})"
}
