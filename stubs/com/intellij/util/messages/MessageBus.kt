// Stand-in for the host IDE's message bus: a publisher of a topic calls every listener subscribed to it.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

class MessageBus {
  private val subscribers = HashMap<Topic<*>, MutableList<Any>>()

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "toString" -> if (args == null) "publisher of $topic" else null
        "hashCode" -> if (args == null) System.identityHashCode(proxy) else null
        "equals" -> if (args?.size == 1) proxy === args[0] else null
        else -> null
      } ?: run {
        // Calls only this bus's own subscribers; the IDE's bus can also pass a call on to child
        // buses, following the topic's broadcast direction.
        for (listener in synchronized(subscribers) { subscribers[topic]?.toList() ?: emptyList() }) {
          try {
            method.invoke(listener, *(args ?: emptyArray()))
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
        }
        null
      }
    } as L

  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection(this, parentDisposable)

  internal fun <L : Any> subscribe(topic: Topic<L>, handler: L, parentDisposable: Disposable) {
    synchronized(subscribers) { subscribers.getOrPut(topic) { ArrayList() }.add(handler) }
    Disposer.register(parentDisposable) { synchronized(subscribers) { subscribers[topic]?.remove(handler) } }
  }
}

class MessageBusConnection(private val bus: MessageBus, private val parentDisposable: Disposable) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribe(topic, handler, parentDisposable)
}
