package com.jetbrains.rdserver.ui.popup.settings

/** How a menu popup opens the popup of a step that has one. */
enum class BeChildPopupBehavior {
  ShowOnButtonClick
}
