// Stand-in for the rd library's reactive primitives: signals, properties and viewable maps and lists whose
// handlers live as long as the lifetime they were advised with.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.onTermination

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

/** Handlers advised for a lifetime; each is dropped when its lifetime ends. */
class Listeners<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun add(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    synchronized(handlers) { handlers.add(handler) }
    lifetime.onTermination { synchronized(handlers) { handlers.remove(handler) } }
  }

  fun fire(value: T) {
    for (handler in synchronized(handlers) { handlers.toList() }) handler(value)
  }
}

open class Signal<T> : ISignal<T> {
  private val listeners = Listeners<T>()
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = listeners.add(lifetime, handler)
  override fun fire(value: T) = listeners.fire(value)
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

/** A value that tells its handlers of each change; a new handler gets the current value at once. */
open class Property<T>(initial: T) : IProperty<T> {
  private val listeners = Listeners<T>()
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      listeners.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    listeners.add(lifetime, handler)
    handler(value)
  }
}

/** A property that may have no value yet; handlers hear of it once it is set. */
open class OptProperty<T : Any>() : ISource<T> {
  private val listeners = Listeners<T>()
  var valueOrNull: T? = null
    private set

  constructor(initial: T) : this() { valueOrNull = initial }

  val value: T get() = valueOrNull ?: throw IllegalStateException("no value")

  fun set(newValue: T) {
    if (valueOrNull == newValue) return
    valueOrNull = newValue
    listeners.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    listeners.add(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

val <T : Any> OptProperty<T>.hasValue: Boolean get() = valueOrNull != null
fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }

/** Hands the first value to the handler and stops listening. */
fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val nested = lifetime.createNested()
  advise(nested) {
    if (nested.isAlive) {
      nested.terminate()
      handler(it)
    }
  }
}

/** A map whose entries each live under a lifetime of their own while they stay in the map. */
open class ViewableMap<K : Any, V : Any> : LinkedHashMap<K, V>() {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
  }

  private val listeners = Listeners<Event<K, V>>()

  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    for ((key, value) in entries.toList()) handler(Event.Add(key, value))
    listeners.add(lifetime, handler)
  }

  /** Calls the handler for each entry with a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entryLifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { event ->
      entryLifetimes.remove(event.key)?.terminate()
      val newValue = when (event) {
        is Event.Add -> event.newValue
        is Event.Update -> event.newValue
        is Event.Remove -> null
      }
      if (newValue != null) {
        val entryLifetime = lifetime.createNested()
        entryLifetimes[event.key] = entryLifetime
        handler(entryLifetime, java.util.AbstractMap.SimpleImmutableEntry(event.key, newValue))
      }
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) =
    view(lifetime) { entryLifetime: Lifetime, entry: Map.Entry<K, V> -> handler(entryLifetime, entry.key, entry.value) }

  override fun put(key: K, value: V): V? {
    val old = super.put(key, value)
    if (old == null) listeners.fire(Event.Add(key, value))
    else if (old != value) listeners.fire(Event.Update(key, old, value))
    return old
  }

  override fun remove(key: K): V? {
    val old = super.remove(key) ?: return null
    listeners.fire(Event.Remove(key, old))
    return old
  }

  override fun clear() {
    for (key in keys.toList()) remove(key)
  }
}

/** A list that tells its handlers of each insert, set and removal. */
open class ViewableList<T : Any> : java.util.AbstractList<T>(), MutableList<T> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Update<T>(index: Int, val oldValue: T, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
  }

  private val items = ArrayList<T>()
  private val listeners = Listeners<Event<T>>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    listeners.fire(Event.Add(index, element))
  }

  override fun set(index: Int, element: T): T {
    val old = items.set(index, element)
    listeners.fire(Event.Update(index, old, element))
    return old
  }

  override fun removeAt(index: Int): T {
    val old = items.removeAt(index)
    listeners.fire(Event.Remove(index, old))
    return old
  }

  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    items.forEachIndexed { index, item -> handler(Event.Add(index, item)) }
    listeners.add(lifetime, handler)
  }

  /** Calls the handler for each element with a lifetime that ends when the element leaves the list. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val elementLifetimes = ArrayList<com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event) {
        is Event.Add -> elementLifetimes.add(event.index, lifetime.createNested().also { handler(it, event.newValue) })
        is Event.Update -> {
          elementLifetimes[event.index].terminate()
          elementLifetimes[event.index] = lifetime.createNested().also { handler(it, event.newValue) }
        }
        is Event.Remove -> elementLifetimes.removeAt(event.index).terminate()
      }
    }
  }
}
