/*
 * Turns Swing components and IDE actions into backend UI model controls for the current client
 * project session. wrapWithActionBehaviors checks a component for a data provider and for attached
 * actions. It wraps the control first in a context-id behavior and then in a context-actions
 * behavior, so the actions wrapper ends up outermost. Actions are resolved through the
 * BeActionManager of the current session, and actions it cannot map are dropped. convertAction
 * recursively flattens non-popup groups into a flat list of buttons and separators.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.ide.impl.DataManagerImpl
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeContextAction
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeContextIdBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.platform.util.currentProjectSession
import com.jetbrains.rd.ui.bedsl.actionButton
import com.jetbrains.rd.ui.bindable.BeActionManager
import com.jetbrains.rd.ui.util.getContextActionShortcut
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BeHostRemoteDataContextManager
import com.jetbrains.rdserver.ui.converters.TrackOptions
import javax.swing.JComponent

class ActionConverterUtil {
  companion object {
    fun wrapWithDataContextBehavior(control: BeControl, contextComponent: JComponent, lifetime: Lifetime): BeControl {
      // The provider is looked up again on every getData call instead of being captured once, so
      // answers follow whatever provider the component has at query time.
      val delegateContext = object : DataContext {
        override fun getData(dataId: String): Any? {
          return DataManagerImpl.getDataProvider(contextComponent)?.getData(dataId)
        }
      }
      val contextId = BeHostRemoteDataContextManager.getInstance().registerContext(delegateContext, lifetime)

      // When registration yields no id, the control is returned unwrapped.
      return contextId?.let {
        BeContextIdBehavior(it, control)
      } ?: control
    }

    fun wrapWithContextActionsBehavior(control: BeControl, actions: List<AnAction>, lifetime: Lifetime): BeControl {
      val beActions = ArrayList<BeContextAction>()
      val clientProjectSession = ClientSessionsManager.currentProjectSession
      val actionManager = BeActionManager.getInstance(clientProjectSession.appSession)
      for (action in actions) {
        val beAction = actionManager.getBeAction(lifetime, clientProjectSession, action)
        // Actions with no backend counterpart are skipped silently, so an input whose actions all
        // fail here leaves the list empty.
        if (beAction != null) {
          beActions.add(BeContextAction(beAction, action.shortcutSet.getContextActionShortcut()))
        }
      }

      // An empty list returns the original control rather than a behavior wrapper with no actions.
      if (beActions.isEmpty()) {
        return control
      }

      return BeContextActionBehavior(control).apply {
        this.actions.addAll(beActions)
      }
    }

    fun wrapWithActionBehaviors(component: JComponent, beControl: BeControl, lifetime: Lifetime): BeControl {
      var control = beControl
      if (DataManagerImpl.getDataProvider(component) != null) {
        control = wrapWithDataContextBehavior(control, component, lifetime)
      }

      val actions = ActionUtil.getActions(component)
      if (actions.isNotEmpty()) {
        // Because this runs after the data-context wrap, a component with both yields
        // BeContextActionBehavior(BeContextIdBehavior(beControl)).
        control = wrapWithContextActionsBehavior(control, actions, lifetime)
      }

      return control
    }

    fun actionsToBeActions(actions: List<AnAction>, lifetime: Lifetime): List<BeBackendIdeAction> {
      val clientProjectSession = ClientSessionsManager.currentProjectSession
      val actionManager = BeActionManager.getInstance(clientProjectSession.appSession)

      // The result keeps input order but can be shorter than the input, since unmapped actions are
      // dropped.
      return actions.mapNotNull { actionManager.getBeAction(lifetime, clientProjectSession, it) }
    }

    internal fun convertAction(
      action: AnAction,
      place: String,
      dataContext: DataContext,
      trackOptions: TrackOptions,
      lifetime: Lifetime
    ): List<BeControl> {
      // Non-popup groups are flattened: their children are converted in place
      return if (action is ActionGroup && !action.isPopup) {
        buildList {
          // Children are read with an event built for the same place and context. For example, a
          // non-popup group [A, separator, non-popup group [B]] becomes [button A, horizontal
          // separator, button B].
          val children = action.getChildren(createEvent(place, dataContext))

          children.forEach { child ->
            addAll(convertAction(child, place, dataContext, trackOptions, lifetime))
          }
        }
      }
      else {
        // Popup groups also reach this branch, so each becomes one action button rather than being
        // expanded.
        listOf(if (action is Separator) {
                 BeSeparator(GridOrientation.Horizontal)
               }
               else {
                 actionButton(action, lifetime)
               })
      }
    }

    private fun createDataContext(dataContext: DataContext): DataContext {
      // The given context is wrapped in a new object that forwards only getData, and the event is
      // built on this wrapper.
      return object : DataContext {
        override fun getData(dataId: String): Any? {
          return dataContext.getData(dataId)
        }
      }
    }

    private fun createEvent(place: String, dataContext: DataContext): AnActionEvent {
      return AnActionEvent.createFromDataContext(
        place,
        null,
        createDataContext(dataContext)
      )
    }
  }
}
