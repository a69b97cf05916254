/*
 * Tests UpdateComponentTask against a ParameterInfoControllerBase subclass whose
 * syncHintWithThinClient records each model in synced. Every controller built here also registers
 * a ParameterInfoListener that collects updated models in heard. After a refresh, the tests can
 * compare what reached the listeners with what reached the thin-client sync. The cases are a
 * normal update, a single-parameter hint with nothing highlighted, a preserved hint that was not
 * shown, a disposed controller, and the headless switch.
 */
package com.jetbrains.rdserver

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.jetbrains.rdserver.codeInsight.hint.UpdateComponentTask
import example.Host
import example.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ParameterInfoTest {
  /**
   * A var because the last test restarts the host with applications of different headless
   * settings.
   */
  private var host = Host.start()
  private val document = DocumentImpl("foo(a, b)")
  private val heard = mutableListOf<ParameterInfoControllerBase.Model>()
  private val synced = mutableListOf<ParameterInfoControllerBase.Model>()

  @AfterEach
  fun stop() = Host.stop(host)

  private fun controller(singleParameter: Boolean = false, preserved: Boolean = false, highlighted: Any? = "a"): ParameterInfoControllerBase {
    // The listener is registered on the current host's application each time a controller is
    // built.
    ParameterInfoListener.EP_NAME.registerExtension(ParameterInfoListener { heard.add(it) }, host.application)
    // The owner element spans the whole text, so for "foo(a, b)" its range is 0 to 9.
    val owner = PsiElement { TextRange(0, document.textLength) }
    // Two descriptors, with parameter 0 current and "a" highlighted unless a test passes another
    // value.
    val data = ParameterInfoControllerBase.ParameterInfoControllerData(arrayOf("a, b", "c"), owner)
    data.currentParameterIndex = 0
    data.highlighted = highlighted
    return object : ParameterInfoControllerBase(host.project, EditorImpl(document, host.project), data, singleParameter, preserved) {
      override fun syncHintWithThinClient(model: Model) {
        synced.add(model)
      }
    }
  }

  private fun refresh(controller: ParameterInfoControllerBase) {
    UpdateComponentTask(controller).run()
    // The asserts only come after an empty onEdt block, so work left for that thread by run is
    // expected to be done.
    onEdt {}
  }

  @Test
  fun `the updated model goes to the listeners and the thin client`() {
    val controller = controller().apply { showHint() }
    refresh(controller)
    val model = heard.single()
    // One model object goes to both the listener and the sync, and it carries the owner's range,
    // the project and the controller's editor.
    assertSame(model, synced.single())
    assertEquals(TextRange(0, 9), model.range)
    assertSame(host.project, model.project)
    assertSame(controller.myEditor, model.editor)
  }

  @Test
  fun `in single-parameter mode with nothing to highlight the hint is hidden`() {
    val controller = controller(singleParameter = true, highlighted = null).apply { showHint() }
    refresh(controller)
    // With singleParameter set and nothing highlighted, the refresh is expected to hide the shown
    // hint.
    assertFalse(controller.isHintShown(true))
  }

  @Test
  fun `a preserved hint that is gone is shown again`() {
    // showHint is not called here; since the hint is preserved, the refresh is expected to show it
    // again and sync it once.
    val controller = controller(preserved = true)
    refresh(controller)
    assertTrue(controller.isHintShown(true))
    assertEquals(1, synced.size)
  }

  @Test
  fun `a disposed controller notifies nobody`() {
    val controller = controller().apply { showHint(); dispose() }
    refresh(controller)
    // Disposed before the refresh, so neither collector gets a model.
    assertEquals(0, heard.size + synced.size)
  }

  @Test
  fun `a hidden hint notifies nobody outside a headless run, and everybody in one`() {
    // The host is rebuilt twice, first non-headless, then headless. showHint is not called in
    // either run, so the hint is hidden in both.
    Host.stop(host)
    host = Host.start(ApplicationImpl(headless = false))
    refresh(controller())
    assertEquals(0, heard.size + synced.size)
    Host.stop(host)
    host = Host.start(ApplicationImpl(headless = true))
    refresh(controller())
    // Headless: the same hidden hint is synced once.
    assertEquals(1, synced.size)
  }
}
