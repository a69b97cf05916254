// Stand-in for the IDE's rd integration: the platform's message bundle (a properties resource, when present).
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

object CodeWithMePlatformBundle {
  private val bundle: ResourceBundle? =
    try { ResourceBundle.getBundle("messages.CodeWithMePlatformBundle") } catch (e: MissingResourceException) { null }

  /** The message of the key with its parameters filled in; a key the bundle lacks shows as `!key!`. */
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return "!$key!"
    return MessageFormat.format(pattern, *params)
  }

  fun getMessage(key: String, vararg params: Any?): String = message(key, *params)
}
