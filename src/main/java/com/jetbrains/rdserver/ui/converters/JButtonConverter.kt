/*
 * Turns a Swing JButton into a remote-UI button whose click calls the Swing button's doClick,
 * marking it as the dialog-accept button when it is its root pane's default button. Depending on
 * the track options, the enabled state is mirrored both ways, and the Swing listener is removed
 * when the lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import java.beans.PropertyChangeListener
import javax.swing.JButton

internal class JButtonConverter : RdConverter<JButton> {

  override fun convert(component: JButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val label = component.text.toBeLabel()
    // With no root pane the default button is null, so the plain button branch is taken.
    val defaultButton = component.rootPane?.defaultButton

    val beButton = if (component == defaultButton) {
      predefinedBehaviorButton(
        label = label,
        lifetime = lifetime,
        predefinedBehavior = BeCommonBehavior.DIALOG_ACCEPT_BUTTON,
        style = BeButtonStyle.DEFAULT
      ) {
        component.doClick()
      }
    }
    else {
      button(
        label = label,
        lifetime = lifetime,
        style = BeButtonStyle.DEFAULT
      ) {
        component.doClick()
      }
    }

    beButton.enabled.set(component.isEnabled)

    if (trackOptions.modelChangeTrack) {
      beButton.enabled.advise(lifetime) {
        trackOptions.beforeModelChange?.invoke()
        (trackOptions.modelChangeComponentProvider?.invoke() as? JButton ?: component).isEnabled = it
        trackOptions.afterModelChange?.invoke()
      }
    }

    if (trackOptions.componentChangeTrack) {
      // This runs on every property change, not only enabled, and re-reads isEnabled each time.
      val listener = PropertyChangeListener {
        trackOptions.beforeComponentChange?.invoke()
        beButton.enabled.set(component.isEnabled)
        trackOptions.afterComponentChange?.invoke()
      }
      component.addPropertyChangeListener(listener)
      lifetime.onTermination {
        component.removePropertyChangeListener(listener)
      }
    }

    return beButton
  }
}
