/*
 * Mirrors the IDE's local changes tree into a remote `LocalChangesWindowModel` so a client can
 * show it, and opens diffs when the client asks. Changelist events schedule a delayed, merged
 * rebuild. `rebuildTree` builds a Swing tree with `TreeModelBuilder`, walks it in pre-order to
 * give each node an integer id, and sends the model only the ids that appeared or vanished before
 * replacing the root list. `idToDataMap`, `roots` and `lastNodeId` carry state between rebuilds,
 * so the model's `showDiff` callback can map a client id back to the backend node. Queue names and
 * message keys come from a lazily decoded string table in the companion.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.VcsBundle
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListAdapter
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesGroupingSupport
import com.intellij.openapi.vcs.changes.ui.ChangesTree
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vcs.changes.ui.TreeModelBuilder
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.RdLocalChangesItem
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

internal class BackendLocalChangesWindowHandler(val project: Project, lifetime: Lifetime, val clientId: ClientId, val model: LocalChangesWindowModel) {

  /**
   * Ends when the given lifetime ends, and owns both the update queue and the changelist listener
   * registration, so neither outlives the handler.
   */
  private val disposable = lifetime.createNestedDisposable()
  /**
   * Updates queued within a 300 ms window are merged; the queue starts active and is disposed
   * together with `disposable`.
   */
  private val queue = MergingUpdateQueue(decodeString(240513450 + (-19066).toChar().code, -240513450 + -(-6543).toChar().code, 22067782531898L.toInt()), 300, true, null, disposable)
  val groupingSupport = ChangesGroupingSupport(project, this, false)

  /**
   * Only ever incremented, so an id freshly handed out by a rebuild is never reused by a later
   * fresh id.
   */
  private var lastNodeId: Int = 0

  /**
   * Replaced wholesale at the end of each rebuild and leaves out helper nodes, so ids from an
   * older tree or for helper rows resolve to null.
   */
  private var idToDataMap: Map<Int, ChangesBrowserNode<*>> = emptyMap()

  fun getNodeById(id: Int): ChangesBrowserNode<*>? {
    return idToDataMap[id]
  }

  /**
   * Previous rebuild's roots, kept only so the next rebuild can compare against them.
   */
  private var roots: List<Node> = listOf()

  init {
    // Ids that no longer resolve, and nodes whose user object is not a `Change`, are silently
    // ignored instead of opening a diff.
    model.showDiff.set { id ->
      val node = getNodeById(id) ?: return@set
      val change = node.userObject as? Change ?: return@set
      ShowDiffAction.showDiffForChange(project, listOf(change))
    }


    // A grouping change rebuilds at once, bypassing the merging queue, and does not refresh the
    // title.
    groupingSupport.setGroupingKeysOrSkip(ChangesTree.DEFAULT_GROUPING_KEYS.toSet())
    groupingSupport.addPropertyChangeListener {
      rebuildTree()
    }

    // Bursts of changelist events collapse into one rebuild through the queue; the registration is
    // removed when `disposable` is disposed.
    ChangeListManager.getInstance(project).addChangeListListener(
      object : ChangeListAdapter() {
        override fun changeListsChanged() {
          scheduleUpdate()
        }
      },
      disposable
    )
    // Builds once up front, so the client sees a populated tree and title before any changelist
    // event arrives.
    rebuildTree()
    updateTitle()
  }

  private fun scheduleUpdate() {
    // The update's identity is the same decoded string on every call, which is what lets the queue
    // merge pending rebuilds into one run.
    queue.queue(Update.create(decodeString(-55311540 - 2488, 55311540 + 2496, 126323522790801L.toInt())) {
      rebuildTree()
      updateTitle()
    })
  }

  private fun updateTitle() {
    val stringKey = 115278878088746L.toInt()
    // Uses the display name of the local-changes tab when one exists, otherwise a bundle message.
    val content = ChangesViewContentManager.getInstance(project).findContents { it.tabName == ChangesViewContentManager.LOCAL_CHANGES }.firstOrNull()
    model.title.set(content?.displayName ?: VcsBundle.message(decodeString(1955826540 + 30401, 1955826540 + (-7524).toChar().code, stringKey)))
  }

  private fun rebuildTree() {
    val stringKey = 62701175357607L.toInt()
    val changeListManager = ChangeListManagerImpl.getInstanceImpl(project)
    val treeModel = TreeModelBuilder(project, groupingSupport.grouping)
      .setChangeLists(changeListManager.changeLists, false, null)
      .setLocallyDeletedPaths(changeListManager.deletedFiles)
      .setModifiedWithoutEditing(changeListManager.modifiedWithoutEditing)
      .setSwitchedFiles(changeListManager.switchedFilesMap)
      .setSwitchedRoots(changeListManager.switchedRoots)
      .setLockedFolders(changeListManager.lockedFolders)
      .setLogicallyLockedFiles(changeListManager.logicallyLockedFolders)
      .setUnversioned(changeListManager.unversionedFilesPaths)
      .build()


    val newRoots = mutableListOf<Node>()
    val tmpMap = mutableMapOf<TreeNode, Node>()
    val idToNode = mutableMapOf<Int, Node>()

    val renderer = NodeModelRenderer(project)

    // Pre-order visits every parent before its children, so `tmpMap[node.parent]` is already
    // filled for nested nodes; direct children of the skipped root find no parent entry and become
    // roots.
    for (node in TreeUtil.treeNodeTraverser(treeModel.root as DefaultMutableTreeNode).preOrderDfsTraversal()) {
      node as ChangesBrowserNode<*>
      if (node == treeModel.root) continue
      // Pre-increment, so the first node ever numbered gets id 1.
      val id = ++lastNodeId
      val presentationModel = node.toPresentationModel(renderer)

      val treeNode = Node(id, presentationModel)
      tmpMap[node] = treeNode
      idToNode[id] = treeNode

      val parent = tmpMap[node.parent]
      if (parent == null) {
        newRoots.add(treeNode)
      }
      else {
        parent.children.add(treeNode)
      }


    }


    // Both calls need the previous `roots`, so they must run before `roots` is overwritten just
    // below.
    tryReuseOldIds(roots, newRoots)

    tryReuseOldLeafNodes(roots, newRoots)

    roots = newRoots

    // The assertion catches two non-helper nodes ending up with the same id, which would make one
    // of them unreachable through `getNodeById`.
    idToDataMap = mutableMapOf<Int, ChangesBrowserNode<*>>().apply {
      tmpMap.forEach { (k, v) ->
        if (v.presentation.isHelperNode) {
          return@forEach
        }

        val previous = put(v.nodeId, k as ChangesBrowserNode<*>)
        assert(previous == null) {
          decodeString(-1052229960 - -(-25101).toChar().code, -1052229960 - -25891, stringKey) + v +
          decodeString(-1052229960 - -(-25104).toChar().code, 1052229960 - 25092, stringKey) + previous
        }
      }
    }

    // Diffs by id only. With current ids {1,2,3} and new ids {2,3,4}, id 1 is removed and id 4 is
    // added, while the items for 2 and 3 are left as they are in the model.
    val currentIds = model.tree.nodes.keys
    val newIds = tmpMap.map { it.value.nodeId }.toSet()

    val toAdd = newIds - currentIds
    val toRemove = currentIds - newIds


    for (id in toRemove) {
      model.tree.nodes.remove(id)
    }

    for (id in toAdd) {
      val node = idToNode[id]!!

      model.tree.nodes[node.nodeId] = RdLocalChangesItem(
        node.children.map { it.nodeId },
        node.presentation.text,
        node.presentation.icon,
        node.presentation.isHelperNode,
        node.presentation.backgroundColor
      )
    }
    // Roots are set last, so every root id already has its item in `model.tree.nodes`.
    model.tree.roots.set(
      newRoots.map { it.nodeId }
    )
  }

  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks two blobs of length-prefixed segments, each segment masked with a per-blob key
    init {
      // Seventeen slots, filled from two packed blobs in order; `count` runs across both blobs.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var segmentLength = 6
      var position = -1
      var blobKey = 89
      var secondBlob = false
      while (true) {
        // Skips the length character in front of each segment. The first segment's length comes
        // from the initial `segmentLength` instead.
        position++
        val chars = packed.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with `blobKey` xor a constant that repeats every seven
          // positions; at index 8 in the first blob this is 89 xor 41 = 112.
          val mask = when (index % 7) {
            0 -> 19
            1 -> 41
            2 -> 52
            3 -> 105
            4 -> 45
            5 -> 17
            else -> 6
          }
          chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < packedLength) {
          // The character right after a segment gives the next segment's length.
          segmentLength = packed[position].code
          continue
        }
        // After the first blob runs out, the state is reset for the second blob with its own first
        // length (23) and key (60); running out a second time ends the loop.
        if (secondBlob) break
        packed = ""
        packedLength = packed.length
        segmentLength = 23
        position = -1
        blobKey = 60
        secondBlob = true
      }
      encodedStrings = strings
      // Filled lazily by `decodeString`.
      decodedStrings = arrayOfNulls(17)
    }

    // Decodes one entry of the packed string table on first use and caches it
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot has to land in 0..16 to index the 17-entry arrays; each slot is decoded once and
      // then served from the cache.
      val slot = (index xor key xor 0x1c05) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first character, reduced to its low byte, picks a substitution value between 0 and
        // 255 that is subtracted from both starting masks.
        val offset = when (chars[0].code and 0xff) {
          0 -> 165; 1 -> 216; 2 -> 149; 3 -> 142; 4 -> 76; 5 -> 188; 6 -> 206; 7 -> 222
          8 -> 244; 9 -> 187; 10 -> 122; 11 -> 248; 12 -> 169; 13 -> 74; 14 -> 48; 15 -> 251
          16 -> 133; 17 -> 92; 18 -> 224; 19 -> 192; 20 -> 144; 21 -> 255; 22 -> 171; 23 -> 170
          24 -> 203; 25 -> 126; 26 -> 197; 27 -> 181; 28 -> 16; 29 -> 154; 30 -> 138; 31 -> 226
          32 -> 159; 33 -> 194; 34 -> 250; 35 -> 162; 36 -> 234; 37 -> 73; 38 -> 240; 39 -> 63
          40 -> 117; 41 -> 115; 42 -> 134; 43 -> 130; 44 -> 55; 45 -> 20; 46 -> 104; 47 -> 123
          48 -> 78; 49 -> 61; 50 -> 39; 51 -> 231; 52 -> 17; 53 -> 6; 54 -> 67; 55 -> 125
          56 -> 82; 57 -> 249; 58 -> 42; 59 -> 252; 60 -> 220; 61 -> 128; 62 -> 139; 63 -> 235
          64 -> 69; 65 -> 10; 66 -> 118; 67 -> 233; 68 -> 35; 69 -> 52; 70 -> 186; 71 -> 245
          72 -> 100; 73 -> 23; 74 -> 64; 75 -> 54; 76 -> 13; 77 -> 155; 78 -> 137; 79 -> 8
          80 -> 131; 81 -> 239; 82 -> 153; 83 -> 129; 84 -> 120; 85 -> 150; 86 -> 168; 87 -> 50
          88 -> 109; 89 -> 213; 90 -> 49; 91 -> 32; 92 -> 24; 93 -> 184; 94 -> 209; 95 -> 200
          96 -> 201; 97 -> 173; 98 -> 7; 99 -> 29; 100 -> 14; 101 -> 185; 102 -> 103; 103 -> 135
          104 -> 147; 105 -> 191; 106 -> 40; 107 -> 140; 108 -> 30; 109 -> 15; 110 -> 38; 111 -> 94
          112 -> 208; 113 -> 242; 114 -> 1; 115 -> 241; 116 -> 19; 117 -> 243; 118 -> 27; 119 -> 56
          120 -> 105; 121 -> 25; 122 -> 45; 123 -> 9; 124 -> 90; 125 -> 58; 126 -> 228; 127 -> 88
          128 -> 124; 129 -> 66; 130 -> 182; 131 -> 210; 132 -> 193; 133 -> 254; 134 -> 89; 135 -> 218
          136 -> 21; 137 -> 176; 138 -> 177; 139 -> 36; 140 -> 41; 141 -> 85; 142 -> 152; 143 -> 175
          144 -> 151; 145 -> 18; 146 -> 189; 147 -> 47; 148 -> 143; 149 -> 11; 150 -> 212; 151 -> 112
          152 -> 127; 153 -> 221; 154 -> 236; 155 -> 72; 156 -> 141; 157 -> 113; 158 -> 183; 159 -> 232
          160 -> 247; 161 -> 227; 162 -> 196; 163 -> 96; 164 -> 60; 165 -> 62; 166 -> 132; 167 -> 84
          168 -> 110; 169 -> 87; 170 -> 75; 171 -> 2; 172 -> 111; 173 -> 148; 174 -> 217; 175 -> 158
          176 -> 22; 177 -> 34; 178 -> 68; 179 -> 172; 180 -> 198; 181 -> 204; 182 -> 207; 183 -> 86
          184 -> 0; 185 -> 178; 186 -> 93; 187 -> 33; 188 -> 70; 189 -> 163; 190 -> 57; 191 -> 46
          192 -> 106; 193 -> 145; 194 -> 28; 195 -> 190; 196 -> 44; 197 -> 180; 198 -> 95; 199 -> 167
          200 -> 164; 201 -> 102; 202 -> 205; 203 -> 108; 204 -> 136; 205 -> 214; 206 -> 31; 207 -> 97
          208 -> 71; 209 -> 146; 210 -> 114; 211 -> 99; 212 -> 121; 213 -> 4; 214 -> 229; 215 -> 157
          216 -> 202; 217 -> 195; 218 -> 238; 219 -> 119; 220 -> 81; 221 -> 160; 222 -> 246; 223 -> 65
          224 -> 166; 225 -> 12; 226 -> 37; 227 -> 161; 228 -> 237; 229 -> 3; 230 -> 91; 231 -> 211
          232 -> 5; 233 -> 215; 234 -> 230; 235 -> 174; 236 -> 43; 237 -> 179; 238 -> 101; 239 -> 219
          240 -> 98; 241 -> 223; 242 -> 225; 243 -> 77; 244 -> 26; 245 -> 83; 246 -> 156; 247 -> 59
          248 -> 80; 249 -> 53; 250 -> 79; 251 -> 51; 252 -> 116; 253 -> 107; 254 -> 199
          else -> 253
        }
        val mixed = seed xor key
        // The low byte of `seed xor key` starts the mask for even positions and the next byte
        // starts the mask for odd positions; a negative result wraps, for example 10 − 76 = −66
        // becomes 190.
        var evenMask = (mixed and 0xff) - offset
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) {
          oddMask += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            // Rotates the byte mask right by three bits and mixes in the decoded character, so
            // each position depends on the ones before it; mask 0x0F with decoded 0x41 gives
            // (0x1E1 xor 0x41) and 0xff = 0xA0.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
