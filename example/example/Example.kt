// The start: plays the host IDE's part (and the thin client's), sets up one project with one guest session,
// hands each job that runs its input and prints what came back.
package example

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.psi.PsiElement
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeContextIdBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWrapper
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMarginControl
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.codeInsight.hint.UpdateComponentTask
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JRootPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableModel

/**
 * Starts one host, checks that the guest's project session can be found again by the guest's id,
 * then runs each demonstration against that same host. The demonstrations share the host's
 * application, project and guest, so Host.stop must come last.
 */
fun main() {
  // The property is set before any AWT class is touched, so AWT runs without a display; the next
  // line prints what the application made of it.
  System.setProperty("java.awt.headless", "true")
  val host = Host.start()
  println("host: application headless=${ApplicationManager.getApplication().isHeadlessEnvironment}, ${host.project}")
  // The === check is true only when the project's session manager returns the very object
  // Host.start registered for guestId.
  println("guest: ${host.session} registered=${ClientSessionsManager.getProjectSession(host.project, host.guestId) === host.session}")

  tableMirroring()
  componentConversion(host)
  actionConversion(host)
  highlighterDiff()
  parameterInfo(host)
  popups(host)
  documents(host)
  toolWindow(host)
  Host.stop(host)
}

/** The host: its application (which loads the plug-in's descriptor), one open project and one guest's sessions. */
class Host(val application: ApplicationImpl, val project: ProjectImpl, val guestId: ClientId, val session: GuestProjectSession) {
  companion object {
    /**
     * The application is made the global one first, so later lookups through ApplicationManager,
     * such as in main, reach it.
     */
    fun start(application: ApplicationImpl = ApplicationImpl()): Host {
      ApplicationManager.setApplication(application)
      val project = ProjectImpl(application, "demo")
      // One guest, connected to this project
      val guestId = ClientId("guest-1")
      // The guest gets an application-level session registered with the application-wide manager.
      // Its project session, built on top of it, is then registered with the project's manager.
      val appSession = ClientAppSessionImpl(guestId, application)
      ClientSessionsManager.getInstance().registerSession(appSession, appSession)
      // The session's Solution wraps a protocol named after the guest. documents() later reads
      // this Solution's documentsOperationModel.
      val session = GuestProjectSession(guestId, project, appSession, Solution(Protocol("guest-1", EdtScheduler.AnyModality)))
      ClientSessionsManager.getInstance(project).registerSession(session, session)
      return Host(application, project, guestId, session)
    }

    /**
     * Disposal runs on the event thread and is waited for, so main returns only after the
     * application is torn down.
     */
    fun stop(host: Host) = onEdt { com.intellij.openapi.util.Disposer.dispose(host.application) }
  }
}

/**
 * invokeAndWait blocks the caller until block has run on the event thread. It throws when called
 * from the event thread itself, so onEdt blocks must not nest.
 */
fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

/**
 * Runs block with the guest's ClientId as the current one and returns its result. Conversions,
 * popups and registrations inside it are attributed to the guest.
 */
fun <T> asGuest(host: Host, block: () -> T): T = ClientId.withClientId(host.guestId, block)

/**
 * Reads each line under the grid's hidden root as a list of its cells' texts. The cast assumes
 * every cell is a BeLabel and throws ClassCastException otherwise.
 */
fun rows(grid: BeTreeGrid): List<List<String>> = grid.fakeRoot.children.map { line -> line.cells.map { (it as BeLabel).text.value } }

/** A tree grid kept in step with a table. */
fun tableMirroring() {
  println("\n== table mirroring")
  // Starts with two rows under the columns name and value. Each later step changes the table
  // through a different kind of table event and prints the grid again.
  val tableModel = DefaultTableModel(arrayOf<Array<Any>>(arrayOf("a", 1), arrayOf("b", 2)), arrayOf("name", "value"))
  val table = JTable(tableModel)
  val grid = table.toBeModel(TrackOptions.instance, Lifetime.Eternal) as BeTreeGrid
  println("loaded:        ${rows(grid)}")
  tableModel.addRow(arrayOf<Any>("c", 3)); println("append (c, 3): ${rows(grid)}")
  tableModel.insertRow(0, arrayOf<Any>("x", 0)); println("insert (x, 0): ${rows(grid)}")
  // dataVector is the model's live storage, so writing into it changes a row without firing any
  // event. fireTableRowsUpdated(1, 1) then tells listeners that only row 1 changed.
  val data = tableModel.dataVector
  data[1] = java.util.Vector(listOf<Any>("A", 10)); tableModel.fireTableRowsUpdated(1, 1); println("replace row 1: ${rows(grid)}")
  tableModel.removeRow(0); println("delete row 0:  ${rows(grid)}")
  // Selection goes the other way: a line is selected in the grid and the table's selectedRow is
  // read back.
  grid.fakeRoot.children[0].isSelected.set(true); println("select line 0: table's selected row ${table.selectedRow}")
  // setValueAt fires an update for the single cell at row 0, column 0, not for a whole row as
  // above.
  tableModel.setValueAt("z", 0, 0); println("cell set:      ${rows(grid)} (a single-cell event is left alone)")
  // The storage is rebuilt in place with two new rows. Listeners hear of it only through the one
  // whole-data event fired next.
  data.clear(); data.add(java.util.Vector(listOf<Any>("p", 7))); data.add(java.util.Vector(listOf<Any>("q", 8)))
  tableModel.fireTableDataChanged(); println("data changed:  ${rows(grid)}")
}

/**
 * Renders a control tree as nested text, recursing through each wrapper kind into its inner
 * control. `when` takes the first match, so the specific types come before the generic
 * BeControlWrapper; any other control is shown by its class's simple name.
 */
fun describe(control: BeControl): String = when (control) {
  is BeMarginControl -> "margin(${control.left}, ${control.top}, ${control.right}, ${control.bottom}) { ${describe(control.control)} }"
  is BeContextIdBehavior -> "dataContext(${control.contextId}) { ${describe(control.control)} }"
  is BeContextActionBehavior -> "contextActions(${control.actions.joinToString { "${it.action.text} ${it.shortcut}" }}) { ${describe(control.control)} }"
  is BeButton -> "button '${control.label.text.value}' ${control.predefinedBehavior ?: "plain"} enabled=${control.enabled.value}"
  is BeSeparator -> "separator"
  is BeControlWrapper -> "${control.javaClass.simpleName} { ${describe(control.control)} }"
  else -> control.javaClass.simpleName
}

/**
 * Unwraps wrappers until a BeButton turns up. A control that is neither a button nor a wrapper
 * throws ClassCastException.
 */
fun button(control: BeControl): BeButton = control as? BeButton ?: button((control as BeControlWrapper).control)

/** Components converted into the UI model. */
fun componentConversion(host: Host) = onEdt {
  println("\n== component conversion")
  val lifetime = LifetimeDefinition()
  // JBUI.Borders.empty takes top, left, bottom, right, so the insets here are 2, 1, 4, 3. They can
  // be compared with the margin describe prints for the OK model.
  val ok = JButton("OK").apply { border = JBUI.Borders.empty(2, 1, 4, 3) }
  // The converted model is printed by describe, which shows predefinedBehavior or else "plain".
  val rootPane = JRootPane().apply { contentPane.add(ok); defaultButton = ok }
  ok.addActionListener { println("OK button's action listener ran") }
  val okModel = asGuest(host) { ok.toBeModel(TrackOptions.instance, lifetime) }
  println("OK:     ${describe(okModel)}")

  // Cancel is also a DataProvider that answers only for the key "name", with "cancel", and returns
  // null for every other key.
  val cancel = object : JButton("Cancel"), DataProvider {
    override fun getData(dataId: String): Any? = if (dataId == "name") "cancel" else null
  }.apply { isEnabled = false; border = null }
  rootPane.contentPane.add(cancel)
  // Registers a "Close" action with the Escape shortcut on the Cancel component. describe lists
  // context actions by their text and shortcut.
  object : AnAction("Close") {
    override fun actionPerformed(e: AnActionEvent) = println("Close performed")
  }.registerCustomShortcutSet(CustomShortcutSet(javax.swing.KeyStroke.getKeyStroke("ESCAPE")), cancel)
  cancel.addActionListener { println("Cancel button's action listener ran") }
  val cancelModel = asGuest(host) { cancel.toBeModel(TrackOptions.instance, lifetime) }
  println("Cancel: ${describe(cancelModel)}")

  // Each model's click signal is fired as the guest would fire it. The printed lines show which
  // component listeners ran; Cancel is still disabled at this point.
  button(okModel).click.fire(Unit)
  button(cancelModel).click.fire(Unit)
  // Tests both directions of the enabled link: the OK model is disabled and the component read,
  // while the Cancel component is enabled and its model read.
  button(okModel).enabled.set(false)
  cancel.isEnabled = true
  println("after: OK component enabled=${ok.isEnabled}, Cancel model enabled=${button(cancelModel).enabled.value}")
  // Ending the lifetime ends the tracking that both conversions were given.
  lifetime.terminate()
}

/** An action group converted into the UI model. */
fun actionConversion(host: Host) = onEdt {
  println("\n== action conversion")
  // A local factory for actions that do nothing when performed; only their text is shown.
  fun action(text: String) = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) {}
  }
  // Passing true makes G a popup group, which is why the printed label calls it "popup G".
  val group = DefaultActionGroup(action("A"), Separator(), DefaultActionGroup("G", true).apply { add(action("G1")) }, action("B"))
  // The data context returns null for every key.
  val controls = asGuest(host) { ActionConverterUtil.convertAction(group, "Example", DataContext { null }, TrackOptions.instance, Lifetime.Eternal) }
  println("group [A, separator, popup G, B] -> ${controls.map { describe(it) }}")
}

/** The difference between two sets of highlighters. */
fun highlighterDiff() {
  println("\n== highlighter diff")
  val keyword = TextAttributesKey.createTextAttributesKey("KEYWORD")
  val string = TextAttributesKey.createTextAttributesKey("STRING")
  val number = TextAttributesKey.createTextAttributesKey("NUMBER")
  val document = DocumentImpl("fun main() { val s = 42; println(s) }")
  // Each call builds a fresh markup model over the same document and gives each highlighter its
  // key, so old and new differ only in the triples passed. Each triple is (start, end, key).
  fun highlight(vararg ranges: Triple<Int, Int, TextAttributesKey>): List<RangeHighlighter> {
    val markup = MarkupModel(document)
    for ((start, end, key) in ranges) markup.addRangeHighlighter(key, start, end).textAttributesKeys = arrayOf(key)
    return markup.allHighlighters
  }
  // Against new: 0..5 KEYWORD is in both, 6..10 goes from STRING to NUMBER, 12..14 NUMBER is only
  // in old, and 20..25 STRING is only in new.
  val old = highlight(Triple(0, 5, keyword), Triple(6, 10, string), Triple(12, 14, number))
  val new = highlight(Triple(0, 5, keyword), Triple(6, 10, number), Triple(20, 25, string))
  // The two highlighter lists are walked through iterators, and the resulting pair is split into
  // removed and added.
  val (removed, added) = calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(new))
  println("removed $removed, added $added")
}

/** A parameter info hint refreshed for the thin client. */
fun parameterInfo(host: Host) {
  println("\n== parameter info")
  val document = DocumentImpl("foo(a, b)")
  val editor = EditorImpl(document, host.project)
  val owner = object : PsiElement {
    // The owner's range spans the whole text "foo(a, b)", from 0 to 9.
    override fun getTextRange() = TextRange(0, document.textLength)
  }
  // One signature, "a, b", with parameter 0 current and "a" highlighted.
  val data = ParameterInfoControllerBase.ParameterInfoControllerData(arrayOf("a, b"), owner).apply { currentParameterIndex = 0; highlighted = "a" }
  val controller = object : ParameterInfoControllerBase(host.project, editor, data, false, false) {
    // Prints instead of syncing, showing the model the controller produces and whether it refers
    // to this very editor.
    override fun syncHintWithThinClient(model: Model) = println("thin client got the hint: range ${model.range}, editor ${model.editor === editor}")
  }
  // Registered with the application as parent, so the listener goes away when Host.stop disposes
  // the application.
  ParameterInfoListener.EP_NAME.registerExtension(object : ParameterInfoListener {
    override fun hintUpdated(result: ParameterInfoControllerBase.Model) =
      println("listener: range ${result.range}, project ${result.project?.name}, editor ${result.editor === editor}")
  }, host.application)
  controller.showHint()
  UpdateComponentTask(controller).run()
  // UpdateComponentTask only posts the refresh with invokeLater. This empty block runs after it on
  // the event queue, so waiting for it ensures the refresh's output is printed before the next
  // demonstration.
  onEdt {}
}

/**
 * For each popup, collects the content itself when it is a tree grid plus every tree-grid
 * descendant. Their rows are flattened into comma-joined strings after the title.
 */
fun popupsOf(ui: UIAutomationInteractionModel): List<String> = ui.popups.map { popup ->
  val grids = listOfNotNull(popup.content as? BeTreeGrid) + popup.content.descendantsOfType<BeTreeGrid>()
  "'${popup.title}' ${grids.flatMap { rows(it) }.map { it.joinToString() }}"
}

/** The guest's popups shown in its UI model. */
fun popups(host: Host) = onEdt {
  println("\n== guest popup interception")
  // The popup model host of the guest's project session; the guest's popups are looked for in its
  // uiModel.
  val guestUi = host.session.service<BackendPopupModelHost>().uiModel
  fun actions() = BaseListPopupStep("Actions", listOf("Run", "Debug", "Profile"))
  val guestPopup = ListPopupImpl(host.project, actions())
  asGuest(host) { guestPopup.showInFocusCenter() }
  val otherPopup = ListPopupImpl(host.project, actions())
  // guest-2 was never registered in Host.start, so this popup comes from a client without a
  // session on this host.
  ClientId.withClientId(ClientId("guest-2")) { otherPopup.showInFocusCenter() }
  val comboPopup = ComboBoxPopup(host.project, actions())
  asGuest(host) { comboPopup.showInFocusCenter() }
  println("guest's UI model: ${popupsOf(guestUi)}")
  // Whether each popup is visible on the host is compared with what reached the guest's model.
  println("shown by the host: guest's list ${guestPopup.isVisible}, other client's list ${otherPopup.isVisible}, guest's combo box ${comboPopup.isVisible}")
  // Clearing the model leaves only the chooser below in it, which the single() calls further down
  // rely on.
  guestUi.popups.clear()

  println("\n== list popup chooser")
  val builder = JBPopupFactory.getInstance().createPopupChooserBuilder(listOf("alpha", "beta", "gamma"))
  builder.setTitle("Pick one")
  builder.setItemSelectedCallback { println("item selected: $it") }
  builder.setItemChosenCallback { println("item chosen: $it") }
  val chooser = builder.createPopup()
  asGuest(host) { chooser.showInFocusCenter() }
  println("guest's UI model: ${popupsOf(guestUi)}")
  // Throws unless there is exactly one popup holding exactly one tree grid.
  val grid = guestUi.popups.single().content.descendantsOfType<BeTreeGrid>().single()
  grid.fakeRoot.children[1].isSelected.set(true)
  grid.mouseClicked.fire(Unit)
  println("after the click: popup visible=${chooser.isVisible}, guest's UI model: ${popupsOf(guestUi)}")
}

/** Documents kept in step with the guest's documents model. */
fun documents(host: Host) {
  println("\n== documents")
  // The map of the guest solution's documents, keyed by document id.
  val documentsModel = host.session.solution.documentsOperationModel.documents
  // lateinit because the host is fetched inside an event-thread block but read in later blocks.
  // Reading it before that block has run would throw.
  lateinit var documentHost: BackendDocumentHost
  onEdt { documentHost = BackendDocumentHost.getInstance(host.session) }
  val hello = DocumentImpl("hello")
  onEdt {
    val id = documentHost.bindDocument(hello)
    println("bound $id: model text '${documentsModel[id]!!.text.value}'")
    // 5 is the length of "hello", so the change refers to the document's end. The next line prints
    // both sides afterwards.
    documentHost.applyChange(RdDocumentChange(id, RdDocumentVersion(0, 1), 5, "", " world"))
    println("after the client's change: document '${hello.text}', model '${documentsModel[id]!!.text.value}'")
  }
  val notes = LightVirtualFile("notes.txt", "abc")
  // bindFile returns a nullable id, and !! throws if notes.txt could not be bound.
  val notesId = RdDocumentIdWithFileId(BackendVirtualFileSystemHost.getInstance(host.session).bindFile(notes)!!)
  val unknownId = RdDocumentIdWithFileId(RdFileId(999))
  onEdt {
    // The client opens a file it knows by id, and one the host does not know
    documentsModel[notesId] = RdDocumentModel(null, emptyList(), true)
    documentsModel[unknownId] = RdDocumentModel(null, emptyList(), true)
    println("notes.txt: model text '${documentsModel[notesId]!!.text.value}', document '${documentHost.getDocument(notesId).text}'")
  }
  // A separate event-thread block, so anything the host posted in reaction to the two entries has
  // run before the keys are printed.
  onEdt { println("documents model ids: ${documentsModel.keys}") }
}

/** A guest's tool window over its model. */
fun toolWindow(host: Host) = onEdt {
  println("\n== tool window")
  // The cast assumes the project's tool window manager is the backend server one, and throws
  // ClassCastException otherwise.
  val manager = ToolWindowManager.getInstance(host.project) as BackendServerToolWindowManager
  val model = BeToolWindow(BeToolWindowTitle("Notes", null), BeToolWindowPosition.Right, true, false)
  // The factory gives the window one content, "Today", holding a label.
  val factory = object : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
      val contents = toolWindow.contentManager
      contents.addContent(contents.factory.createContent(JLabel("today's notes"), "Today", false))
    }
  }
  asGuest(host) {
    // Registered under the id "Notes" as the guest, with the model above. After each step, state
    // prints the model's state and the window's flags.
    val window = manager.registerToolWindow("Notes", host.guestId, model, factory)
    // valueOrNull is used because the model's state may not have a value yet.
    fun state(step: String) = println("$step: state=${model.state.valueOrNull} visible=${window.isVisible} active=${window.isActive} title=${window.title} stripe=${window.stripeTitle}")
    state("registered")
    window.show(null); state("show")
    window.activate(null, true, false); state("activate")
    window.hide(null); state("hide")
    // The window is made unavailable right after being shown, and state is printed once after both
    // calls.
    window.show(null); window.setAvailable(false); state("show, setAvailable(false)")
    // After remove, the manager is asked whether it still knows "Notes".
    window.remove(); println("remove: in manager=${manager.getToolWindow("Notes") != null}")
  }
}
