package com.jetbrains.rdserver.ui

import com.intellij.ui.ColorChooserService

/** The color chooser service the host uses while it serves guests. */
class BackendColorChooserHost : ColorChooserService()
