// Stand-in for the protocol's highlighter models: a range with its attributes key.
package com.jetbrains.rd.ide.model

data class TextAttributesKeyModel(val externalName: String)

open class HighlighterModel(val id: Long, val attributes: TextAttributesKeyModel?, val start: Int, val end: Int)
