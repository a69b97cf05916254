// Stand-in for the host IDE's service container: the host registers service implementations (as a plug-in's
// descriptor would) and each owner creates its own instance of a service on first request.
package com.intellij.serviceContainer

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus

open class ComponentManagerImpl(parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManager {
  private val implementations = HashMap<Class<*>, Class<*>>()
  private val services = HashMap<Class<*>, Any>()
  private val messageBus = MessageBus()

  init {
    if (parent != null) Disposer.register(parent, this)
  }

  fun <T : Any> registerService(serviceInterface: Class<T>, implementation: Class<out T>) {
    synchronized(services) { implementations[serviceInterface] = implementation }
  }

  override fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = implementations[serviceClass] ?: serviceClass
    // A service whose constructor takes its owner gets this owner
    val constructor = implementation.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
                      ?: implementation.getDeclaredConstructor()
    constructor.isAccessible = true
    val instance = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
    services[serviceClass] = instance
    if (instance is Disposable) Disposer.register(this, instance)
    serviceClass.cast(instance)
  }

  override fun getMessageBus(): MessageBus = messageBus

  override fun isDisposed(): Boolean = Disposer.isDisposed(this)

  override fun dispose() {
  }
}
