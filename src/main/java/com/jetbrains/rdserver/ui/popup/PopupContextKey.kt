package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.util.Key
import com.jetbrains.ide.model.popups.RdPopupWindowContextBase

/** Client property of a component: where the thin client shows the popups shown for that component. */
val popupContextKey: Key<RdPopupWindowContextBase> = Key.create("popupContextKey")
