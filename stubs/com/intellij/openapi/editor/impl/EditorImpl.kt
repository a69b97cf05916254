// Stand-in for the host IDE's editor: one caret at the start of the document; released editors are disposed.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

class EditorImpl(private val document: Document, private val project: Project?) : UserDataHolderBase(), Editor {
  private var released = false
  /**
   * The caret stays at offset 0 with no selection; a real caret moves with typing and edits.
   */
  private val caret = object : Caret {
    override fun getOffset(): Int = 0
    override fun getSelectionStart(): Int = 0
    override fun getSelectionEnd(): Int = 0
  }
  private val caretModel = object : CaretModel {
    override fun getCaretCount(): Int = 1
    override fun getAllCarets(): List<Caret> = listOf(caret)
  }

  override fun getDocument(): Document = document

  override fun getProject(): Project? = project

  override fun getCaretModel(): CaretModel = caretModel

  override fun isDisposed(): Boolean = released

  fun release() {
    released = true
  }
}
