/*
 * Holds a tool window's contents in the order they were added and shows the selected content's
 * component inside one BorderLayout panel. Registered listeners are told of additions and
 * selection changes. addContent selects only the first content; later ones are shown only after
 * setSelectedContent.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The contents of a backend tool window; the first content added is selected, its component is shown. */
class BackendContentManager(private val toolWindow: BackendToolWindow) : ContentManager {
  private val contents = ArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  private val panel = JPanel(BorderLayout())
  private var selected: Content? = null

  override fun getComponent(): JComponent = panel

  override fun addContent(content: Content) {
    contents.add(content)
    // The event index is the new content's position, the last in the list.
    listeners.forEach { it.contentAdded(ContentManagerEvent(toolWindow, content, contents.size - 1)) }
    if (selected == null) setSelectedContent(content)
  }

  override fun getContents(): Array<Content> = contents.toTypedArray()

  override fun getSelectedContent(): Content? = selected

  override fun setSelectedContent(content: Content) {
    selected = content
    // Clearing first leaves the panel holding only the selected component.
    panel.removeAll()
    panel.add(content.component)
    // indexOf gives -1 when the content was never added here.
    listeners.forEach { it.selectionChanged(ContentManagerEvent(toolWindow, content, contents.indexOf(content))) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun dispose() {
    contents.clear()
    listeners.clear()
  }
}
