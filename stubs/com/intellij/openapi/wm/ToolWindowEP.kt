// Stand-in for the host IDE's tool window extension: a tool window id and the class name of its factory.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

class ToolWindowEP(val id: String, private val factoryClass: String) {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ToolWindowEP> = ExtensionPointName.create("com.intellij.toolWindow")
  }

  fun getToolWindowFactory(): ToolWindowFactory = Class.forName(factoryClass).getDeclaredConstructor().newInstance() as ToolWindowFactory
}
