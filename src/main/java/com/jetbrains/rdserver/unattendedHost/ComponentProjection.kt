package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.util.Key
import com.intellij.util.ui.UIUtil
import java.awt.Component

/** Client property that marks a component shown to a guest by the projector. */
val PROJECTED_KEY: Key<Boolean> = Key.create("projected")

/** Whether the component, or a component that holds it, is shown to a guest by the projector. */
fun Component.isProjected(): Boolean = generateSequence(this) { it.parent }.any { UIUtil.getClientProperty(it, PROJECTED_KEY) == true }
