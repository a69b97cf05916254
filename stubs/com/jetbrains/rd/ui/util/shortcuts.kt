// Stand-in for the IDE's rd integration: the text the thin client shows for a shortcut set.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

private fun KeyStroke.text(): String {
  val key = if (keyCode == KeyEvent.VK_UNDEFINED) keyChar.uppercase() else KeyEvent.getKeyText(keyCode)
  val modifiersText = KeyEvent.getModifiersExText(modifiers)
  return if (modifiersText.isEmpty()) key else "$modifiersText+$key"
}

/** The first keyboard shortcut of the set as text ("Ctrl+Shift+A", a second stroke after ", "); "" when there is none. */
@get:JvmName("stringPresentationOf")
val ShortcutSet.stringPresentation: String
  get() {
    val shortcut = shortcuts.filterIsInstance<KeyboardShortcut>().firstOrNull() ?: return ""
    return listOfNotNull(shortcut.firstKeyStroke, shortcut.secondKeyStroke).joinToString(", ") { it.text() }
  }

fun ShortcutSet.getStringPresentation(): String = stringPresentation

/** The shortcut a context action shows, or null when it has none. */
fun ShortcutSet.getContextActionShortcut(): String? = stringPresentation.ifEmpty { null }
