// Stand-in for the UI model DSL's buttons: the block given runs on each click while the lifetime lives.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.ide.model.uiautomation.BeActionButton
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.util.lifetime.Lifetime

fun button(label: BeLabel, lifetime: Lifetime, style: BeButtonStyle, onClick: () -> Unit): BeButton =
  BeButton(label, style).also { it.click.advise(lifetime) { onClick() } }

fun predefinedBehaviorButton(
  label: BeLabel, lifetime: Lifetime, predefinedBehavior: BeCommonBehavior, style: BeButtonStyle, onClick: () -> Unit
): BeButton = BeButton(label, style, predefinedBehavior).also { it.click.advise(lifetime) { onClick() } }

/** A button labelled with the action's text; its click only fires the button's `click` for whoever advises it. */
fun actionButton(action: AnAction, @Suppress("UNUSED_PARAMETER") lifetime: Lifetime): BeActionButton =
  BeActionButton(action, BeLabel(false).apply { text.set(action.templatePresentation.text ?: "") })
