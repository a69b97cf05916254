// Stand-in for the host IDE's extension points: each holds the extensions the host registered under its name.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class ExtensionPointName<T : Any>(val name: String) {
  companion object {
    private val registered = HashMap<String, MutableList<Any>>()
    private val LOG = Logger.getInstance(ExtensionPointName::class.java)

    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }

  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = synchronized(registered) { registered[name]?.toList() ?: emptyList() } as List<T>

  val extensions: List<T> get() = extensionList

  fun getExtensions(project: Project?): List<T> = extensionList

  /** Registers the extension until the disposable is disposed. */
  fun registerExtension(extension: T, parentDisposable: Disposable) {
    synchronized(registered) { registered.getOrPut(name) { ArrayList() }.add(extension) }
    Disposer.register(parentDisposable) { synchronized(registered) { registered[name]?.remove(extension) } }
  }

  /** The first non-null result; an extension that throws is logged and skipped. */
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? {
    for (extension in extensionList) {
      try {
        processor(extension)?.let { return it }
      }
      catch (e: Exception) {
        LOG.error(e)
      }
    }
    return null
  }

  fun findFirstSafe(predicate: (T) -> Boolean): T? = computeSafeIfAny { if (predicate(it)) it else null }
}
