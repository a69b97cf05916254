// Stand-in for the annotations library's API status markers.
package org.jetbrains.annotations

class ApiStatus private constructor() {
  @Retention(AnnotationRetention.BINARY)
  annotation class ScheduledForRemoval(val inVersion: String = "")
}
