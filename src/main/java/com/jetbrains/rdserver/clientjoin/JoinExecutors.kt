package com.jetbrains.rdserver.clientjoin

import com.intellij.openapi.application.Application
import java.util.concurrent.Executor

/** Runs each task on the application's event thread. */
class ApplicationRunner(private val application: Application) : (Runnable) -> Unit {
  override fun invoke(task: Runnable) = application.invokeLater(task)
}

/** An executor that hands each task to a function. */
class FunctionExecutor(private val run: (Runnable) -> Unit) : Executor {
  override fun execute(command: Runnable) = run(command)
}
