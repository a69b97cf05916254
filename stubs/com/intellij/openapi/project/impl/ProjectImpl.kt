// Stand-in for the host IDE's open project: project-level services under the application; it is open from creation to disposal.
package com.intellij.openapi.project.impl

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.serviceContainer.ComponentManagerImpl

class ProjectImpl(application: ApplicationImpl, private val name: String) : ComponentManagerImpl(application), Project {
  init {
    ProjectManager.getInstance().addOpenProject(this)
    PluginDescriptorLoader.registerProjectPart(this)
  }

  override fun getName(): String = name

  override fun dispose() {
    ProjectManager.getInstance().removeOpenProject(this)
  }

  override fun toString(): String = "Project '$name'"
}
