// Stand-in for the host IDE's project manager: the projects open in the host.
package com.intellij.openapi.project

import com.intellij.openapi.components.service

class ProjectManager {
  private val projects = ArrayList<Project>()

  val openProjects: Array<Project> get() = synchronized(projects) { projects.toTypedArray() }

  fun addOpenProject(project: Project) = synchronized(projects) { projects.add(project) }

  fun removeOpenProject(project: Project) = synchronized(projects) { projects.remove(project) }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = service()
  }
}
