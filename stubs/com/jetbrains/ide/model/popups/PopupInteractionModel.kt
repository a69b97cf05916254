// Stand-in for the protocol's popup menu models: a menu is shown on the client while it is in `popups`.
package com.jetbrains.ide.model.popups

import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

class PopupInteractionModel {
  val popups = ViewableMap<Int, RdPopupMenuModel>()
}

abstract class RdPopupWindowContextBase

class RdDefaultPopupWindowContext : RdPopupWindowContextBase()

class RdScreenPositionPopupWindowContext(val x: Int, val y: Int) : RdPopupWindowContextBase()

class RdPopupMenuModelItem(val itemId: Int?, val text: String)

class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val scrollIndex: Int)

class RdPopupToolbarModel {
  val caption = Property<BeRichText?>(null)
}

/** The client selects items into `selectedItem` and runs one through `executeItem` (its index). */
class RdPopupMenuModel(
  val toolbarActions: List<BeBackendIdeAction>,
  val context: RdPopupWindowContextBase,
  val adText: String?,
  val speedSearch: Boolean,
  val multiSelect: Boolean
) {
  val toolbar = RdPopupToolbarModel()
  val items = OptProperty<RdPopupMenuModelItems>()
  val selectedItem = Property<RdPopupMenuModelItem?>(null)
  val executeItem = RdCall<Int, Boolean>()
}
