// Stand-in for the IDE's rd integration: the modal dialog that asks the host to accept a joining user.
package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import net.miginfocom.swing.MigLayout
import java.awt.Dialog
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

abstract class CWMBaseAcceptUserDialog(
  val project: Project,
  val userName: String,
  val clientId: ClientId,
  val isUnattended: Boolean
) {
  private val okButton = JButton("OK")
  var isResizable: Boolean = true

  fun setOKActionEnabled(enabled: Boolean) {
    okButton.isEnabled = enabled
  }

  protected open fun createRightPane(): JComponent = JPanel(MigLayout("ins 0, wrap 1")).apply {
    add(JLabel(userName))
    addExtraContent()
  }

  protected open fun JPanel.addExtraContent() {}

  protected open fun onClose() {}

  /** Shows the dialog until OK or Cancel closes it. */
  open fun show() {
    val dialog = JDialog(null as Dialog?, userName, true)
    val cancelButton = JButton("Cancel")
    for (button in listOf(okButton, cancelButton)) button.addActionListener { dialog.dispose() }
    dialog.contentPane = JPanel(MigLayout("wrap 1")).apply {
      add(createRightPane())
      add(JPanel().apply { add(okButton); add(cancelButton) }, "right")
    }
    dialog.isResizable = isResizable
    dialog.pack()
    dialog.isVisible = true
    onClose()
  }
}
