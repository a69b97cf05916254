// Stand-in for the host IDE's version-control message bundle (a properties resource, when present).
package com.intellij.openapi.vcs

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

object VcsBundle {
  private val bundle: ResourceBundle? =
    try { ResourceBundle.getBundle("messages.VcsBundle") } catch (e: MissingResourceException) { null }

  /** The message of the key with its parameters filled in; a key the bundle lacks shows as `!key!`. */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return "!$key!"
    return MessageFormat.format(pattern, *params)
  }
}
