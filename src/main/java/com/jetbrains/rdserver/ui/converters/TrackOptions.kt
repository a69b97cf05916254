package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import java.awt.Component

/**
 * What a conversion keeps in step: model changes back into the component, component changes into the model,
 * with hooks around each; and the client the conversion runs for.
 */
data class TrackOptions(
  val modelChangeTrack: Boolean = true,
  val componentChangeTrack: Boolean = true,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Component?)? = null,
  val beforeComponentChange: (() -> Unit)? = null,
  val afterComponentChange: (() -> Unit)? = null,
  val clientId: ClientId? = null,
) {
  companion object {
    val instance: TrackOptions = TrackOptions()
  }

  /** These options bound to the current client, unless they already name one. */
  fun pinClientId(): TrackOptions = if (clientId != null) this else copy(clientId = ClientId.current)
}
