package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's own messages, looked up by key in `messages/CodeWithMePluginBundle.properties`. */
object CodeWithMePluginBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.CodeWithMePluginBundle") }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
