// Stand-in for the protocol's console filter models: the client asks for a text's highlighters and navigates to one.
package com.jetbrains.rd.ide.model

import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { StackTrace, Console, All }

class FilterRequest(val text: String, val filterKind: FilterKind)

class FilterNavigateRequest(val text: String, val filterKind: FilterKind, val offset: Int)

class FilterProviderModel {
  val navigate = Signal<FilterNavigateRequest>()
  val applyFilter = RdCall<FilterRequest, List<FilterHighlighterModelBase>>()
}

abstract class FilterHighlighterModelBase(
  val attributes: TextAttributesKeyModel, val id: Long, val properties: TextAttributes?, val start: Int, val end: Int
)

class FilterHighlighterModel(attributes: TextAttributesKeyModel, id: Long, properties: TextAttributes?, start: Int, end: Int) :
  FilterHighlighterModelBase(attributes, id, properties, start, end)

class FilterHyperlinkModel(
  val useInOccurrences: Boolean, attributes: TextAttributesKeyModel, id: Long, properties: TextAttributes?, start: Int, end: Int
) : FilterHighlighterModelBase(attributes, id, properties, start, end)
