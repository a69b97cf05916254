// Stand-in for the IDE's rd integration: the host icon of an icon model (its id names a class path image).
package com.jetbrains.rd.ui.icons

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.IconModel
import javax.swing.Icon
import javax.swing.ImageIcon

/** The image the id names on the class path, or null when there is none. */
fun IconModel.toIdeaIcon(project: Project?): Icon? =
  IconModel::class.java.getResource("/" + id.removePrefix("/"))?.let { ImageIcon(it) }
