// Stand-in for the host IDE's usage view message bundle (a properties resource, when present).
package com.intellij.usageView

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

object UsageViewBundle {
  private val bundle: ResourceBundle? =
    try { ResourceBundle.getBundle("messages.UsageViewBundle") } catch (e: MissingResourceException) { null }

  /** The message of the key with its parameters filled in; a key the bundle lacks shows as `!key!`. */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return "!$key!"
    return MessageFormat.format(pattern, *params)
  }
}
