/*
 * Decides whether the parameter info popup should be hidden or reopened, then builds the updated
 * model, fills in its project, range and editor, notifies the listeners and syncs the thin client
 * last. Outside a headless environment it stops before building the model when no hint is shown or
 * the editor is disposed.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.openapi.application.ApplicationManager

/**
 * Refreshes the parameter info hint: hides or re-opens the popup as needed, then
 * passes the updated UI model to the registered listeners and to the thin client.
 */
internal class UpdateComponentHintRunnable(private val task: UpdateComponentTask) : Runnable {
    override fun run() {
        val controller = task.controller
        val data = controller.myParameterInfoControllerData
        val highlighted = data.highlighted
        // True with exactly one descriptor or any highlighted one; two descriptors with none
        // highlighted gives false.
        val updateHighlighted = data.descriptors.size == 1 || highlighted != null
        val currentParameterIndex = data.currentParameterIndex
        // An index of -1 means there is no current parameter.
        val hasCurrentParameter = currentParameterIndex != -1
        // In single-parameter mode the hint stays only when it can show a specific parameter.
        if (controller.mySingleParameterInfo && !(updateHighlighted && hasCurrentParameter)) {
            if (controller.isHintShown(true)) {
                controller.hideHint()
            }
        }
        val showHint = controller.isPreservedOnHintHidden()
        // Reopens through the auto-popup path only if the controller keeps the hint after hiding
        // and it is not already shown.
        if (showHint && updateHighlighted && hasCurrentParameter && !controller.isHintShown(true)) {
            AutoPopupController.getInstance(controller.myProject)
                .autoPopupParameterInfo(controller.myEditor, null)
        }
        if (controller.myDisposed) {
            return
        }
        // A headless environment goes on past both checks, so listeners and sync still run there.
        if (!controller.isHintShown(true)) {
            val isHeadless = ApplicationManager.getApplication().isHeadlessEnvironment
            if (!isHeadless) {
                return
            }
        } else if (controller.myEditor.isDisposed()) {
            val isHeadless = ApplicationManager.getApplication().isHeadlessEnvironment
            if (!isHeadless) {
                return
            }
        }
        // The model is completed before any listener or the thin client reads it.
        val model: ParameterInfoControllerBase.Model = controller.updateUi(controller.mySingleParameterInfo)
        model.project = controller.myProject
        val parameterOwner = controller.myParameterInfoControllerData.getParameterOwner()
        model.range = parameterOwner.textRange
        model.editor = controller.myEditor
        for (listener in ParameterInfoListener.EP_NAME.extensionList) {
            listener.hintUpdated(model)
        }
        controller.syncHintWithThinClient(model)
    }
}
