/*
 * Reports to the guest session which other clients held write locks on this backend, batching the
 * reports. Once the project is initialized, an application listener is registered. For each write
 * action started by a client other than the session's own, it records that client's name with a
 * small index and appends the index to an ordered sequence. A merging queue then fires one batched
 * WriteLockInfo and clears both collections. The listener and the queued update share the map and
 * list, and EncodedStrings supplies the queue and update names.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.startup.StartupManager
import com.intellij.util.application
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.followMe.FollowMeManager

class BackendWriteLocksMonitor(val session: GuestProjectSession) : LifetimedService() {
  init {
    StartupManager.getInstance(session.project).runWhenProjectIsInitialized {
      // The startup callback can run after the service lifetime has ended; in that case no
      // listener is registered at all.
      if (serviceLifetime.isNotAlive) return@runWhenProjectIsInitialized
      application.addApplicationListener(object : ApplicationListener {
        // Updates queued within 500 ms of each other are merged into a single run, so a burst of
        // write actions produces one report.
        private val sendDataQueue = MergingUpdateQueue(EncodedStrings.get(705549810 - 17042, 705549810 - 12258, 48435051725528L.toInt()), 500, true, MergingUpdateQueue.ANY_COMPONENT)
        // The index is the map size at insertion, so the first new client gets 0 and the next gets
        // 1; clearing after each send restarts numbering at 0.
        private val uniqueHoldersMap = mutableMapOf<ClientId, WriteLockHolderToIndex>()
        // Consecutive repeats are collapsed, so holders A, A, B, A give [0, 1, 0].
        private val holdersSequence = mutableListOf<Int>()
        override fun writeActionStarted(action: Any) {
          try {
            val clientId = ClientId.current
            // Write actions by the session's own client are never reported back to it.
            if (clientId != session.clientId) {
              val name = FollowMeManager.getInstance(session.project).getUser(clientId).name
              val index = uniqueHoldersMap.getOrPut(clientId) {
                WriteLockHolderToIndex(name, uniqueHoldersMap.size)
              }.index
              if (holdersSequence.isEmpty() || holdersSequence.last() != index) {
                //queue to send
                holdersSequence.add(index)
              }
              // Every call queues an Update with the same name, so the queue keeps only one
              // pending run, which sends whatever has accumulated.
              sendDataQueue.queue(object : Update(EncodedStrings.get(50593020 + 21353, -50593020 - 24131, 94738439225823L.toInt())) {
                override fun run() {
                  if (serviceLifetime.isNotAlive) return
                  // After firing, both collections are emptied so the next batch holds only new
                  // holders.
                  session.solution.writeLockAcquired.fire(WriteLockInfo(uniqueHoldersMap.values.toList(), holdersSequence))
                  uniqueHoldersMap.clear()
                  holdersSequence.clear()
                }
              })
            }
          }
          catch (e: Exception) {
            // Failures are only logged, so they never propagate into the write action itself.
            Logger.getInstance(BackendWriteLocksMonitor::class.java).warn(e)
          }
        }
      }, this)
    }
  }
}

// Strings kept in encoded form, decoded on first use
private object EncodedStrings {
  /**
   * Seven keys, cycled by character position within a chunk.
   */
  private val CHUNK_KEYS = intArrayOf(127, 115, 99, 61, 84, 18, 4)
  /**
   * A 256-entry table, looked up by the low byte of an entry's first character.
   */
  private val KEYS = intArrayOf(
    64, 48, 154, 218, 102, 97, 124, 42, 252, 235, 58, 93, 43, 178, 227, 61,
    87, 16, 100, 134, 211, 57, 75, 52, 195, 31, 74, 63, 158, 193, 147, 234,
    151, 56, 152, 7, 32, 25, 241, 2, 45, 240, 148, 51, 215, 107, 160, 40,
    177, 238, 169, 249, 230, 67, 246, 46, 65, 144, 36, 117, 94, 21, 213, 225,
    116, 104, 194, 237, 85, 244, 17, 245, 109, 165, 89, 224, 22, 66, 127, 163,
    239, 174, 128, 4, 203, 251, 83, 214, 139, 14, 19, 103, 131, 114, 200, 168,
    161, 27, 54, 133, 189, 228, 255, 34, 55, 166, 223, 84, 47, 254, 125, 106,
    167, 159, 176, 129, 0, 217, 153, 110, 38, 221, 29, 242, 126, 188, 113, 192,
    1, 164, 71, 12, 199, 181, 226, 11, 180, 220, 8, 10, 35, 184, 9, 143,
    77, 173, 175, 236, 37, 138, 231, 187, 30, 44, 141, 18, 88, 130, 111, 149,
    105, 208, 24, 49, 122, 6, 196, 253, 20, 86, 119, 146, 81, 91, 232, 108,
    172, 170, 98, 69, 59, 73, 229, 145, 28, 171, 150, 140, 179, 205, 79, 96,
    191, 121, 186, 233, 243, 120, 50, 53, 216, 157, 5, 198, 190, 204, 142, 13,
    95, 115, 207, 185, 33, 23, 136, 82, 155, 248, 80, 41, 219, 26, 132, 78,
    212, 112, 206, 90, 183, 123, 250, 197, 99, 135, 76, 118, 137, 3, 70, 222,
    15, 247, 182, 156, 162, 210, 68, 209, 62, 39, 72, 92, 60, 101, 201, 202
  )
  /**
   * Four slots, filled by the init loop and addressed by the index computed in get.
   */
  private val encoded = arrayOfNulls<String>(4)
  private val decoded = arrayOfNulls<String>(4)

  init {
    var count = 0
    var data = ""
    // Initial values for the first pool; the second pool resets them.
    var chunkLength = 6
    var chunkKey = 8
    var position = -1
    var lastPool = false
    while (true) {
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      for (j in chars.indices) {
        // Each character is XORed with chunkKey XOR CHUNK_KEYS[j % 7].
        chars[j] = (chars[j].code xor (chunkKey xor CHUNK_KEYS[j % 7])).toChar()
      }
      encoded[count++] = String(chars).intern()
      position += chunkLength
      // The character after a chunk gives the next chunk's length; when the pool is exhausted, the
      // loop switches once to a second pool with key 100, then stops.
      if (position < data.length) {
        chunkLength = data[position].code
        continue
      }
      if (lastPool) break
      data = ""
      chunkLength = '!'.code
      chunkKey = 100
      position = -1
      lastPool = true
    }
  }

  fun get(first: Int, second: Int, seed: Int): String {
    // Slot index from first XOR seed XOR 0x11bb, masked to 16 bits.
    val index = (first xor seed xor 0x11bb) and 0xffff
    // Already decoded entries are returned from the cache.
    decoded[index]?.let { return it }
    val chars = encoded[index]!!.toCharArray()
    val key = KEYS[chars[0].code and 0xff]
    val mixed = second xor seed
    // The two bytes of second XOR seed, each minus key and wrapped into 0..255. For example, mixed
    // 0x0305 and key 10 give even 251 and odd 249.
    var evenKey = (mixed and 0xff) - key
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - key
    if (oddKey < 0) oddKey += 256
    // Even and odd positions keep separate running keys. After each character, the key is rotated
    // right by 3 within 8 bits and XORed with the decoded character.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    val result = String(chars).intern()
    // Caching means each slot is decoded at most once.
    decoded[index] = result
    return result
  }
}
