/*
 * Builds chooser popups over a table, list or tree and mirrors most builder settings into a
 * BePopupWithListSettings object as well as into the base PopupChooserBuilder. Each recording
 * setter writes its value into settings first, then delegates to super and returns the builder
 * that super returns, so chaining still works. createPopup lets the base class assemble its popup,
 * lifts the content panel out with its title component removed, and stores that content in
 * settings. It then returns a BackendBeAbstractPopup built from the interaction model and the same
 * settings instance, so values set before that call are the ones available when it is built.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.ListComponentUpdater
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rdserver.ui.popup.settings.BePopupWithListSettings
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

class BackendBePopupChooserBuilder<T> : PopupChooserBuilder<T> {
  /**
   * Nullable and never read here, only passed unchanged to the BackendBeAbstractPopup that
   * createPopup returns.
   */
  private val popupsModel: UIAutomationInteractionModel?
  private var settings: BePopupWithListSettings<T>

  /**
   * Each constructor builds settings from the same component it hands to super, so settings and
   * the base builder always describe one chooser component.
   */
  constructor(popupsModel: UIAutomationInteractionModel?, table: JTable) : super(table) {
    this.settings = BePopupWithListSettings(table)
    this.popupsModel = popupsModel
  }

  constructor(popupsModel: UIAutomationInteractionModel?, jList: JList<T>) : super(jList) {
    this.settings = BePopupWithListSettings(jList)
    this.popupsModel = popupsModel
  }

  constructor(popupsModel: UIAutomationInteractionModel?, tree: JTree) : super(tree) {
    this.settings = BePopupWithListSettings(tree)
    this.popupsModel = popupsModel
  }

  override fun setTitle(title: String): PopupChooserBuilder<T> {
    settings.title = title
    return super.setTitle(title)
  }

  /**
   * The item consumer, the set consumer and the Runnable variant below are kept in separate
   * settings fields, so setting one does not clear another.
   */
  override fun setItemChosenCallback(callback: com.intellij.util.Consumer<in T>): IPopupChooserBuilder<T> {
    settings.itemChosenCallBack = callback
    return super.setItemChosenCallback(callback)
  }

  override fun setItemsChosenCallback(callback: com.intellij.util.Consumer<in Set<T>>): IPopupChooserBuilder<T> {
    settings.itemsChosenCallBack = callback
    return super.setItemsChosenCallback(callback)
  }

  override fun setItemChoosenCallback(runnable: Runnable): PopupChooserBuilder<T> {
    settings.itemChosenRunnable = runnable
    return super.setItemChoosenCallback(runnable)
  }

  override fun setSouthComponent(cmp: JComponent): PopupChooserBuilder<T> {
    settings.setFooter(cmp)
    return super.setSouthComponent(cmp)
  }

  override fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> {
    settings.setPinCallback(callback)
    return super.setCouldPin(callback)
  }

  override fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> {
    settings.setRequestFocus(requestFocus)
    return super.setRequestFocus(requestFocus)
  }

  override fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> {
    settings.setResizable(forceResizable)
    return super.setResizable(forceResizable);
  }

  override fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> {
    settings.setMovable(forceMovable)
    return super.setMovable(forceMovable)
  }

  override fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> {
    settings.setDimensionServiceKey(key)
    return super.setDimensionServiceKey(key)
  }

  override fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> {
    settings.setUseKeyForXYLocation(use)
    return super.setUseDimensionServiceForXYLocation(use)
  }

  override fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T> {
    // The command button is stored as the right toolbar component, while setSettingButton further
    // down fills the left one.
    settings.rightToolbarComponent = commandButton
    return super.setCommandButton(commandButton)
  }

  override fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> {
    settings.setModal(modalContext)
    return super.setModalContext(modalContext)
  }

  override fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> {
    settings.setMinimumSize(dimension)
    return super.setMinSize(dimension)
  }

  override fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T> {
    return super.registerKeyboardAction(keyStroke, actionListener)
  }

  override fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> {
    settings.setCancelKeyEnabled(enabled)
    return super.setCancelKeyEnabled(enabled)
  }

  override fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T> {
    settings.setCancelCallback(callback)
    return super.setCancelCallback(callback)
  }

  override fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> {
    settings.setCancelOnClickOutside(cancelOnClickOutside)
    return super.setCancelOnClickOutside(cancelOnClickOutside)
  }

  override fun setSettingButton(button: Component?): PopupChooserBuilder<T> {
      // A null button is stored as given and can clear a left toolbar component set earlier.
      settings.leftToolbarComponent = button
    return super.setSettingButton(button)
  }

  override fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T> {
    // Each call adds the listener to settings' popupListeners as well as registering it with the
    // base builder.
    settings.popupListeners.add(listener)
    return super.addListener(listener)
  }

  override fun setFilteringEnabled(namer: Function<Any, String>?): PopupChooserBuilder<T> {
    // The namer is typed on Any here, while settings expects one typed on T, so it is wrapped in a
    // Function<T, String> that forwards each item. A null namer stays null. Because this method
    // and setNamerForFiltering both write namerForFiltering, whichever runs last decides the
    // settings value.
    settings.namerForFiltering = namer?.let { wrapped -> Function<T, String> { item -> wrapped.`fun`(item) } }
    return super.setFilteringEnabled(namer)
  }

  override fun setNamerForFiltering(namer: Function<in T, String>?): PopupChooserBuilder<T> {
    settings.namerForFiltering = namer
    return super.setNamerForFiltering(namer)
  }

  override fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> {
    settings.autoSelectIfEmpty = autoSelect
    return super.setAutoSelectIfEmpty(autoSelect)
  }

  /**
   * Like the other one-line overrides, the selection mode reaches only the base builder and is not
   * written into settings.
   */
  override fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> = super.setSelectionMode(selection)

  override fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T> {
    // Only the scroll flag is recorded; the preselected value itself is passed only to the base
    // builder.
    settings.shouldScrollToPreselectedValue = shouldScroll
    return super.setSelectedValue(preselection, shouldScroll)
  }

  override fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T> {
    settings.itemSelectedCallback = c
    return super.setItemSelectedCallback(c)
  }

  override fun setFont(f: Font?): IPopupChooserBuilder<T> {
    settings.font = f
    return super.setFont(f)
  }

  override fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> = super.setRenderer(renderer)

  override fun createPopup(): JBPopup {
    // The base popup is built first because it assembles the content panel that settings needs.
    // The popup object itself is not returned.
    val popup: JBPopup = super.createPopup()
    // If the base popup is not an AbstractPopup, settings never receives content and the returned
    // popup is built from settings alone.
    if (popup is AbstractPopup) {
      val content = popup.content
              // unwrap content
      val innerElements = mutableListOf<Component>()
      // Only the grandchildren of the content panel are collected, one level below its direct
      // children, so a title nested deeper is not found. The cast throws ClassCastException if a
      // direct child is not a JComponent.
      for(component in content.components) {
        innerElements.addAll((component as JComponent).components)
      }
      // With no popup title, or no collected component equal to it, titleComponent is null and the
      // safe calls below skip removal and revalidation.
      val titleComponent = popup.title?.let { title -> innerElements.find { title == it } }
      val titleParent = titleComponent?.parent
      // The title is taken out so the content passed to settings no longer contains the title
      // component. revalidate then makes the parent lay itself out again without it.
      titleParent?.remove(titleComponent)

      titleParent?.revalidate()
      settings.setContent(content)
    }
    // The popup is built from the model and settings, so only builder options copied into settings
    // reach it directly.
    return BackendBeAbstractPopup(popupsModel, settings)
  }

  override fun getBackgroundUpdater(): ListComponentUpdater = super.getBackgroundUpdater()

  override fun withHintUpdateSupply(): IPopupChooserBuilder<T> = super.withHintUpdateSupply()

  override fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T> = super.addAdditionalChooseKeystroke(keyStroke)

  override fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T> = super.setContentSplitter(splitter)

  override fun setAdText(ad: String?): PopupChooserBuilder<T> = super.setAdText(ad)

  override fun setAccessibleName(title: String?): IPopupChooserBuilder<T> = super.setAccessibleName(title)

  override fun getVisibleRowCount(): Int = super.getVisibleRowCount()

  override fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> = super.setVisibleRowCount(visibleRowCount)

  /**
   * Recorded in settings as well as in the base builder, like the other close and cancel flags.
   */
  override fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> {
    settings.setCloseOnEnter(closeOnEnter)
    return super.setCloseOnEnter(closeOnEnter)
  }

  override fun setFocusOwners(focusOwners: Array<Component>?): PopupChooserBuilder<T> = super.setFocusOwners(focusOwners)

  /**
   * Only the text is recorded in settings; the alignment goes only to the base builder.
   */
  override fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> {
    settings.setAdText(ad)
    return super.setAdText(ad, alignment)
  }

  override fun getItemsNamer(): Function<in T, String>? = super.getItemsNamer()

  /**
   * Returns a new, empty JBScrollPane on every call instead of delegating to super.
   */
  override fun getScrollPane(): JScrollPane {
    return JBScrollPane()
  }

  override fun getChooserComponent(): JComponent = super.getChooserComponent()

  override fun setEastComponent(cmp: JComponent): PopupChooserBuilder<T> = super.setEastComponent(cmp)

  override fun setAlpha(alpha: Float): PopupChooserBuilder<T> = super.setAlpha(alpha)

  override fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> = super.setMayBeParent(mayBeParent)

  override fun getPreferableFocusComponent(): JComponent = super.getPreferableFocusComponent()

  override fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) = super.addCenterComponentToContentPane(contentPane, component)

  override fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> = super.setAutoselectOnMouseMove(doAutoSelect)

  override fun isAutoselectOnMouseMove(): Boolean = super.isAutoselectOnMouseMove()

  /**
   * Recorded in settings alongside the other cancel options before being passed to the base
   * builder.
   */
  override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> {
    settings.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)
    return super.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)
  }

  override fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> = super.setAutoPackHeightOnFiltering(autoPackHeightOnFiltering)

  override fun isAutoPackHeightOnFiltering(): Boolean = super.isAutoPackHeightOnFiltering()
}
