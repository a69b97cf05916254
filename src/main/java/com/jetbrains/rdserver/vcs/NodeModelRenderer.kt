package com.jetbrains.rdserver.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import javax.swing.UIManager

/** Renders a changes tree node as a Swing tree shows it: its text, a leaf or folder icon and its background. */
internal class NodeModelRenderer(private val project: Project) {
  fun render(node: ChangesBrowserNode<*>): Node.PresentationModel = Node.PresentationModel(
    node.toString(),
    UIManager.getIcon(if (node.isLeaf) "Tree.leafIcon" else "Tree.closedIcon"),
    // Nodes with children only group the changes below them
    !node.isLeaf,
    node.getBackgroundColor(project),
  )
}

internal fun ChangesBrowserNode<*>.toPresentationModel(renderer: NodeModelRenderer): Node.PresentationModel = renderer.render(this)
