/*
 * Keeps a permission model for each client id plus a shared default. permissionModelChanged fires
 * after each setModel call and each assignment of defaultModel. Readers use getModel, which falls
 * back to the default for clients with no model of their own.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionModel
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import java.util.concurrent.ConcurrentHashMap

/** The permissions each guest of a project has; a guest without permissions of its own has [defaultModel]. */
class PermissionManagerImpl(private val project: Project) {
  private val models = ConcurrentHashMap<ClientId, PermissionModel>()
  private val changed = Signal<Unit>()

  val permissionModelChanged: ISource<Unit> get() = changed

  var defaultModel: PermissionModel = PermissionModel()
    set(value) { field = value; changed.fire() }

  /**
   * A client given a model by setModel no longer follows later defaultModel changes.
   */
  fun getModel(clientId: ClientId): PermissionModel = models[clientId] ?: defaultModel

  fun setModel(clientId: ClientId, model: PermissionModel) {
    models[clientId] = model
    changed.fire()
  }

  companion object {
    fun getInstanceImpl(project: Project): PermissionManagerImpl = project.service()
  }
}
