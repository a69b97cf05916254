package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.ui.scale.JBUIScale
import kotlin.math.roundToInt

/** The UI model takes unscaled sizes: the client scales them for its own screen. */
object BeScaleUtil {
  fun descale(value: Int): Int = (value / JBUIScale.scale(1f)).roundToInt()
}
