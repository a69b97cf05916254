// Stand-in for the host IDE's information about the running product: its build (an application service).
package com.intellij.openapi.application

import com.intellij.openapi.components.service

class ApplicationInfo {
  /** A build such as "IC-243.1", read from the system property "rdserver.build" (the product code, a dash, the number). */
  val build: BuildNumber = BuildNumber.fromString(System.getProperty("rdserver.build", "SNAPSHOT-0.0"))

  companion object {
    @JvmStatic
    fun getInstance(): ApplicationInfo = service()
  }
}

class BuildNumber(val productCode: String, private val number: String) {
  companion object {
    fun fromString(text: String): BuildNumber = BuildNumber(text.substringBefore('-', ""), text.substringAfter('-'))
  }

  override fun toString(): String = if (productCode.isEmpty()) number else "$productCode-$number"
}
