package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.rd.ide.model.TextAttributesKeyModel
import com.jetbrains.rd.util.reactive.ViewableMap

/** The text attributes keys that highlighters sent to clients use, each registered once by its external name. */
object BackendHighlighterRegistrationsHost {
  val registeredKeys = ViewableMap<String, TextAttributesKeyModel>()

  fun getTextAttributesKeyModel(key: TextAttributesKey): TextAttributesKeyModel = synchronized(registeredKeys) {
    registeredKeys.getOrPut(key.externalName) { TextAttributesKeyModel(key.externalName) }
  }

  /** The attributes the global color scheme gives the key. */
  fun createDefaultProperties(key: TextAttributesKey): TextAttributes? = EditorColorsManager.getInstance().globalScheme.getAttributes(key)
}
