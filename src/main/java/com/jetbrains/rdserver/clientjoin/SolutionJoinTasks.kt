package com.jetbrains.rdserver.clientjoin

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.addUnique
import java.util.concurrent.Executor

// The steps of a client joining a project. The Unscoped ones run as they are; the others run under the client's id.

/** Records the solution the client opened in the project. */
open class UnscopedSolutionOpenTask(
  private val solution: Solution,
  protected val handler: ProjectJoinHandler,
  private val project: Project,
  private val executor: Executor,
) : Runnable {
  override fun run() {
    handler.connectionManager.openSolutions[handler.clientId] = solution
  }
}

/** Keeps the client's solution open until the client's solution lifetime ends. */
open class UnscopedClientSolutionTask(
  private val solution: Solution,
  private val solutionLifetime: Disposable,
  protected val handler: ProjectJoinHandler,
  private val project: Project,
  private val executor: Executor,
) : Runnable {
  override fun run() {
    val solutions = handler.connectionManager.openSolutions
    Disposer.register(solutionLifetime) {
      executor.execute { if (solutions[handler.clientId] === solution) solutions.remove(handler.clientId) }
    }
  }
}

/** Marks the client as joined, on the application thread, for as long as its connection lives. */
open class UnscopedClientJoinCompletion(
  private val wasClientJoinedUnattendedly: Boolean,
  private val solution: Solution,
  protected val handler: ProjectJoinHandler,
  private val project: Project,
  private val executor: Executor,
) : Runnable {
  override fun run() {
    executor.execute {
      ConnectionManager.log.info("${project.name}: client ${handler.clientId.value} joined" + if (wasClientJoinedUnattendedly) " unattendedly" else "")
      handler.connectionManager.joinedClients.addUnique(handler.lifetime, handler.clientId, wasClientJoinedUnattendedly)
    }
  }
}

class SolutionOpenTask(solution: Solution, handler: ProjectJoinHandler, project: Project, executor: Executor)
  : UnscopedSolutionOpenTask(solution, handler, project, executor) {
  override fun run() = ClientId.withClientId(handler.clientId) { super.run() }
}

class ClientSolutionTask(solution: Solution, solutionLifetime: Disposable, handler: ProjectJoinHandler, project: Project, executor: Executor)
  : UnscopedClientSolutionTask(solution, solutionLifetime, handler, project, executor) {
  override fun run() = ClientId.withClientId(handler.clientId) { super.run() }
}

class ClientJoinCompletion(wasClientJoinedUnattendedly: Boolean, solution: Solution, handler: ProjectJoinHandler, project: Project, executor: Executor)
  : UnscopedClientJoinCompletion(wasClientJoinedUnattendedly, solution, handler, project, executor) {
  override fun run() = ClientId.withClientId(handler.clientId) { super.run() }
}
