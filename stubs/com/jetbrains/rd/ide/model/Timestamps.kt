// Stand-in for the protocol's editor timestamp models: an editor's carets (offset and selection) at an action.
package com.jetbrains.rd.ide.model

data class TextControlId(val id: Int)

class CaretOffsetModel(val offset: Int)

class CaretSelectionModel(val range: Pair<Int, Int>)

class CaretTimestampModel(val offset: CaretOffsetModel, val selection: CaretSelectionModel)

class EditorTimestampModel(val editorId: TextControlId, val carets: List<CaretTimestampModel>)
