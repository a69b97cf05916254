// Stand-in for the protocol's local changes window model: a tree of nodes by id and the diff request of a node.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import java.awt.Color
import javax.swing.Icon

class RdLocalChangesItem(val children: List<Int>, val text: String, val icon: Icon?, val isHelperNode: Boolean, val backgroundColor: Color?)

class RdLocalChangesTree {
  val nodes = ViewableMap<Int, RdLocalChangesItem>()
  val roots = Property<List<Int>>(emptyList())
}

class LocalChangesWindowModel {
  val title = Property("")
  val tree = RdLocalChangesTree()
  val showDiff = RdCall<Int, Unit>()
}
