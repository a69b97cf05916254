package com.jetbrains.rdserver.actions

import java.awt.Point

/** A point in the guest's screen coordinates. */
class GuestPoint(x: Int, y: Int) : Point(x, y)
