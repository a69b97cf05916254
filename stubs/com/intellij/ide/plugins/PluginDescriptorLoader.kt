// Stand-in for the host IDE's loading of plug-in descriptors: reads every META-INF/plugin.xml on the class path and
// registers what it declares: application services and extensions when the application is set up, project services
// when a project opens. Extensions are registered under "<defaultExtensionNs>.<tag>" for the application's lifetime.
package com.intellij.ide.plugins

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.serviceContainer.ComponentManagerImpl
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptorLoader {
  private val loader = PluginDescriptorLoader::class.java.classLoader

  /** The children of each descriptor's `extensions` elements, with their namespace. */
  private val declarations: List<Pair<String, Element>> by lazy {
    loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      val extensions = document.getElementsByTagName("extensions")
      (0 until extensions.length).map { extensions.item(it) as Element }.flatMap { element ->
        val children = element.childNodes
        (0 until children.length).mapNotNull { children.item(it) as? Element }.map { element.getAttribute("defaultExtensionNs") to it }
      }
    }
  }

  fun registerApplicationPart(application: ApplicationImpl) {
    for ((namespace, element) in declarations) {
      when (element.tagName) {
        "applicationService" -> registerService(application, element)
        "projectService" -> {}
        else -> ExtensionPointName<Any>("$namespace.${element.tagName}")
          .registerExtension(type(element.getAttribute("implementation")).getDeclaredConstructor().newInstance(), application)
      }
    }
  }

  fun registerProjectPart(project: ComponentManagerImpl) {
    declarations.filter { it.second.tagName == "projectService" }.forEach { registerService(project, it.second) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun registerService(owner: ComponentManagerImpl, element: Element) =
    owner.registerService(type(element.getAttribute("serviceInterface")) as Class<Any>, type(element.getAttribute("serviceImplementation")))

  private fun type(name: String): Class<*> = Class.forName(name, false, loader)
}
