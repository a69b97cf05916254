// Stand-in for the IDE's rd integration: whether the application runs distributed tests (a system property says so).
package com.jetbrains.rd.platform.codeWithMe.tests

import com.intellij.openapi.application.Application

val Application.isDistributedTestMode: Boolean
  get() = System.getProperty("rd.distributed.test.mode").toBoolean()
