/*
 * Turns Swing components and plain strings into backend UI model controls. A component is
 * converted by the converter registered for its runtime class, under a pinned client id. For a
 * JComponent, the result is then wrapped with action behaviors and given a margin matching its
 * border insets.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.util.ui.JBInsets
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.BeScaleUtil
import java.awt.Component
import javax.swing.JComponent

public fun String.toBeLabel(): BeLabel {
  return BeLabel(false).apply { text.set(this@toBeLabel) }
}

public fun Component.toBeModel(trackOptions: TrackOptions = TrackOptions.instance, lifetime: Lifetime = Lifetime.Eternal): BeControl {
  // The converter call runs inside this options' client id, so the pinned options decide which
  // client the conversion belongs to.
  val options = trackOptions.pinClientId()
  return ClientId.withClientId(options.clientId) {
    RdConverterRegistry.getConverter(javaClass).convert(this, options, lifetime)
  }
  .let { control ->
    if (this is JComponent) {
      ActionConverterUtil.wrapWithActionBehaviors(this, control, lifetime)
        .let { wrapped ->
          if (isEmptyBorder()) wrapped
          else wrapped.withMargin {
            // The border is non-null here, because isEmptyBorder returns true for a null border.
            border.getBorderInsets(this@toBeModel)
              .let {
                // JBInsets are already scaled, so they are converted back to unscaled values
                if (it is JBInsets) margin(BeScaleUtil.descale(it.left), BeScaleUtil.descale(it.top),
                                           BeScaleUtil.descale(it.right), BeScaleUtil.descale(it.bottom))
                else margin(it.left, it.top, it.right, it.bottom)
              }
          }
        }
    }
    else control
  }
}

/**
 * A missing border, or one with all four insets zero, counts as empty, so no margin is added.
 */
private fun JComponent.isEmptyBorder(): Boolean = border?.getBorderInsets(this)
                                                    ?.let { it.left == 0 && it.top == 0 && it.right == 0 && it.bottom == 0 } ?: true
