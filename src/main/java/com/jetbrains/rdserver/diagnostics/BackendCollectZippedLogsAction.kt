/*
 * Builds a zip of IDE logs and can also pull log files from each connected guest user into it.
 * update shows the action only when the project has users. collectLogs calls collectClientLogs
 * when asked, and that method works in three steps. First it waits on each user's diagnostics log
 * property and queues file transmission requests. Then it receives all the files asynchronously
 * and blocks until every transfer has settled. Finally it reports per-user problems in one dialog,
 * and the received files are packed into the zip under one folder per user name. Message keys come
 * from decryptString, which decodes entries of a companion string table on first use and caches
 * them.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.ide.actions.CollectZippedLogsAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CodeWithMeCollectZippedLogsActionBase
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.getClientId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeoutException

class BackendCollectZippedLogsAction : CodeWithMeCollectZippedLogsActionBase(), DumbAware {
  /**
   * The string table and its cache are shared by all instances, so each entry is decoded at most
   * once per class load.
   */
  companion object {
    // Encrypted string table, unpacked once; entries are decrypted lazily by decryptString.
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Has the same size as the packed table. A slot stays null until decryptString first resolves
     * that index.
     */
    private val decryptedStrings = arrayOfNulls<String>(23)
    private val LOG: Logger = Logger.getInstance(BackendCollectZippedLogsAction::class.java)

    /**
     * Fills the 23 slots from two packed blocks. The second block starts at the index returned by
     * the first, so together they fill consecutive slots.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(23)
      val count = unpackBlock("", 19, 27, strings, 0)
      unpackBlock("", 8, 114, strings, count)
      return strings
    }

    // A packed block is a run of segments, each preceded by a char holding its length;
    // the length of the first segment is passed in separately.
    private fun unpackBlock(packed: String, firstLength: Int, blockKey: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starting at -1 lets the first increment land on 0. For each later segment, the increment
      // skips the length char. For example, with firstLength 3 the first segment is chars 0..2.
      // The length is then read at 3, and the next segment starts at 4.
      var offset = -1
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          // Each char is XORed with the block key and with a mask that depends on its position
          // inside the segment.
          chars[index] = (chars[index].code xor (blockKey xor segmentMask(index))).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        // Stops once the segment just read reaches the end of the packed text, and returns the
        // next free slot.
        if (offset >= packed.length) {
          return count
        }
        length = packed[offset].code
      }
    }

    /**
     * The mask repeats every 7 positions, so position 7 uses the same mask as position 0.
     */
    private fun segmentMask(index: Int): Int = when (index % 7) {
      0 -> 58
      1 -> 119
      2 -> 55
      3 -> 121
      4 -> 94
      5 -> 70
      else -> 107
    }

    private fun decryptString(id: Int, seed: Int, stringKey: Int): String {
      // The slot index is the low 16 bits of the XOR of id, the caller's key and a fixed constant.
      // Callers pass stringKey.toInt(), which keeps only the low 32 bits of their Long key.
      val index = (id xor stringKey xor 0xffffaf43.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first stored char selects the shift that is subtracted from both
        // starting keys.
        val shift = charShift(chars[0].code and 0xff)
        val mixed = seed xor stringKey
        var even = (mixed and 0xff) - shift
        // Subtraction can go negative, so 256 is added to keep the key in 0..255. For example, a
        // low byte of 5 minus a shift of 7 gives -2, which becomes 254.
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Even and odd positions use separate running keys.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // After decoding a char, its key is rotated right by 3 within 8 bits and XORed with
            // the decoded char. For example, key 0x10 becomes 0x02, and XOR with 'A' (0x41) gives
            // 0x43.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Every input from 0 to 254 has its own case, and 255 falls to else. The caller masks with
     * 0xff, so no other input reaches this method.
     */
    private fun charShift(value: Int): Int = when (value) {
      0 -> 107
      1 -> 6
      2 -> 191
      3 -> 113
      4 -> 126
      5 -> 241
      6 -> 181
      7 -> 216
      8 -> 249
      9 -> 155
      10 -> 161
      11 -> 1
      12 -> 48
      13 -> 158
      14 -> 220
      15 -> 135
      16 -> 95
      17 -> 120
      18 -> 53
      19 -> 73
      20 -> 186
      21 -> 222
      22 -> 201
      23 -> 69
      24 -> 60
      25 -> 221
      26 -> 206
      27 -> 121
      28 -> 91
      29 -> 202
      30 -> 197
      31 -> 57
      32 -> 47
      33 -> 10
      34 -> 17
      35 -> 92
      36 -> 163
      37 -> 132
      38 -> 225
      39 -> 245
      40 -> 18
      41 -> 116
      42 -> 86
      43 -> 210
      44 -> 129
      45 -> 36
      46 -> 32
      47 -> 189
      48 -> 168
      49 -> 71
      50 -> 217
      51 -> 122
      52 -> 174
      53 -> 13
      54 -> 128
      55 -> 8
      56 -> 251
      57 -> 99
      58 -> 185
      59 -> 56
      60 -> 27
      61 -> 37
      62 -> 109
      63 -> 79
      64 -> 183
      65 -> 12
      66 -> 15
      67 -> 175
      68 -> 237
      69 -> 212
      70 -> 81
      71 -> 200
      72 -> 142
      73 -> 28
      74 -> 70
      75 -> 176
      76 -> 166
      77 -> 195
      78 -> 4
      79 -> 248
      80 -> 98
      81 -> 230
      82 -> 31
      83 -> 228
      84 -> 106
      85 -> 211
      86 -> 24
      87 -> 7
      88 -> 231
      89 -> 46
      90 -> 219
      91 -> 242
      92 -> 117
      93 -> 218
      94 -> 134
      95 -> 111
      96 -> 151
      97 -> 68
      98 -> 77
      99 -> 45
      100 -> 21
      101 -> 94
      102 -> 34
      103 -> 110
      104 -> 179
      105 -> 150
      106 -> 30
      107 -> 148
      108 -> 65
      109 -> 149
      110 -> 187
      111 -> 89
      112 -> 63
      113 -> 244
      114 -> 159
      115 -> 44
      116 -> 100
      117 -> 138
      118 -> 254
      119 -> 96
      120 -> 11
      121 -> 139
      122 -> 101
      123 -> 141
      124 -> 118
      125 -> 90
      126 -> 115
      127 -> 184
      128 -> 143
      129 -> 50
      130 -> 192
      131 -> 137
      132 -> 204
      133 -> 238
      134 -> 171
      135 -> 76
      136 -> 136
      137 -> 177
      138 -> 173
      139 -> 119
      140 -> 164
      141 -> 0
      142 -> 180
      143 -> 127
      144 -> 82
      145 -> 55
      146 -> 243
      147 -> 25
      148 -> 194
      149 -> 124
      150 -> 162
      151 -> 144
      152 -> 153
      153 -> 130
      154 -> 239
      155 -> 165
      156 -> 250
      157 -> 29
      158 -> 203
      159 -> 75
      160 -> 41
      161 -> 208
      162 -> 61
      163 -> 49
      164 -> 33
      165 -> 67
      166 -> 22
      167 -> 102
      168 -> 247
      169 -> 154
      170 -> 38
      171 -> 39
      172 -> 205
      173 -> 146
      174 -> 233
      175 -> 104
      176 -> 227
      177 -> 2
      178 -> 188
      179 -> 224
      180 -> 78
      181 -> 209
      182 -> 125
      183 -> 178
      184 -> 42
      185 -> 97
      186 -> 167
      187 -> 152
      188 -> 133
      189 -> 215
      190 -> 235
      191 -> 72
      192 -> 112
      193 -> 88
      194 -> 223
      195 -> 213
      196 -> 5
      197 -> 214
      198 -> 93
      199 -> 40
      200 -> 19
      201 -> 234
      202 -> 190
      203 -> 20
      204 -> 83
      205 -> 172
      206 -> 196
      207 -> 16
      208 -> 236
      209 -> 170
      210 -> 140
      211 -> 52
      212 -> 62
      213 -> 105
      214 -> 66
      215 -> 147
      216 -> 207
      217 -> 84
      218 -> 182
      219 -> 255
      220 -> 23
      221 -> 157
      222 -> 199
      223 -> 131
      224 -> 169
      225 -> 51
      226 -> 229
      227 -> 253
      228 -> 74
      229 -> 59
      230 -> 226
      231 -> 240
      232 -> 193
      233 -> 232
      234 -> 9
      235 -> 80
      236 -> 246
      237 -> 54
      238 -> 160
      239 -> 85
      240 -> 87
      241 -> 252
      242 -> 35
      243 -> 58
      244 -> 64
      245 -> 198
      246 -> 123
      247 -> 14
      248 -> 114
      249 -> 103
      250 -> 108
      251 -> 156
      252 -> 43
      253 -> 26
      254 -> 145
      else -> 3
    }
  }

  /**
   * Without a project the method returns early and leaves the presentation untouched. Otherwise
   * the action is enabled and visible only while the user list is non-empty.
   */
  override fun update(e: AnActionEvent) {
    val project = e.project ?: return;

    val users = UserManager.getInstance(project).getUsers();
    e.presentation.isEnabledAndVisible = !users.isEmpty()
  }

  /**
   * Unattended mode and normal mode each select a different bundle key for the name. That name is
   * also used as the title of the status dialog.
   */
  override fun getProductName(project: Project?): String {
    val stringKey = 90310719584498L
    return CodeWithMePlatformBundle.getMessage(
      if (UnattendedHostManager.getInstance().isUnattendedMode) decryptString(-442263629, 442244400, stringKey.toInt())
      else decryptString(-442263627, 442253528, stringKey.toInt()))
  }

  override fun collectLogs(project: Project?, indicator: ProgressIndicator, collectClientLogs: Boolean): File {
    // The project must be non-null when client logs are requested, or the !! throws. Each client
    // file is stored as "userName/fileName", for example "guest/idea.log".
    val clientLogs = if (collectClientLogs) collectClientLogs(project!!, indicator) else listOf()
    return CollectZippedLogsAction.packLogs(project) { compressor ->
      for ((user, file) in clientLogs) {
        compressor.addFile("${user.name}/${file.name}", file)
      }
    }.toFile()
  }

  private fun collectClientLogs(project: Project, indicator: ProgressIndicator): List<Pair<RdUserModel, File>> {
    val stringKey = 709849040843L
    // Transmission callbacks in handleAsync run on other threads and add to this list, so it is
    // synchronized.
    val clientLogs = Collections.synchronizedList(mutableListOf<Pair<RdUserModel, File>>())
    // Only the calling thread touches this list, and the asynchronous phase starts only after it
    // is complete.
    val transmissions = mutableListOf<Pair<RdUserModel, FileTransmissionRequest>>()
    // Written by both the user loop and the transmission callbacks. It is read only after every
    // future has completed.
    val statusToShow = Collections.synchronizedList(mutableListOf<String>())

    // Each entry ends with a newline, so joining with "" gives one line per problem.
    val logStatus = { user: RdUserModel, details: String -> statusToShow.add("${user.name}: $details\n") }

    for (user in UserManager.getInstance(project).getUsers().toList()) {
      indicator.text = CodeWithMePluginBundle.message(decryptString(-1179424640, -1179447708, stringKey.toInt()), user.name)
      // The non-null cast throws if the user has no project session or if the session is not a
      // GuestProjectSession.
      val session = ClientSessionsManager.getProjectSession(project, user.getClientId()) as GuestProjectSession
      val diagnosticsHost = BackendDiagnosticsHost.getInstance(session)
      val logProperty = diagnosticsHost.log
      // Wait up to a minute for the client to report its logs
      if (!SpinWait.spinUntil(Lifetime.Eternal, Duration.ofMillis(60000L)) { logProperty.hasValue }) {
        logStatus(user, decryptString(-1179424637, 1179440478, stringKey.toInt()))
        continue
      }
      // hasValue can be true while the value itself is null. That case is reported separately from
      // the timeout.
      val log = logProperty.valueOrNull
      if (log == null) {
        logStatus(user, decryptString(-1179424636, -1179434539, stringKey.toInt()))
        continue
      }
      // Only a Success that carries a non-null request is queued. Cancelled and Fault are only
      // reported.
      when (log) {
        is RdTaskResult.Success -> {
          val value = log.value
          if (value == null) {
            logStatus(user, decryptString(-1179424635, 1179420077, stringKey.toInt()))
            continue
          }
          transmissions.add(user to value)
        }
        is RdTaskResult.Cancelled -> logStatus(user, decryptString(-1179424634, -1179448023, stringKey.toInt()))
        is RdTaskResult.Fault -> {
          // A fault is written both to the IDE log, with its cause, and to the dialog text.
          LOG.error(decryptString(-1179424633, -1179441533, stringKey.toInt()) + user.name +
                    decryptString(-1179424616, -1179423329, stringKey.toInt()) + log.error.message, log.error.cause)
          logStatus(user, decryptString(-1179424615, 1179443476, stringKey.toInt()) + log.error.message)
        }
      }
    }

    // Shown after every user has been checked and before any file arrives.
    indicator.text = CodeWithMePluginBundle.message(decryptString(-1179424614, -1179438607, stringKey.toInt()))

    val futures = transmissions.map { (user, request) ->
      ClientSessionsManager.getAppSession(user.getClientId())!!
        .let { session ->
          BackendFileTransmissionHost.getInstance(session).receiveFileAsync(request).handleAsync { result, exception ->
            if (result != null) {
              clientLogs.add(Pair(user, result.toFile()))
            }
            else if (exception != null) {
              // A timeout gets a short message of its own; any other exception reports its
              // message.
              val additionalStatusMessage = when (exception) {
                is TimeoutException -> "exited by timeout"
                else -> "error during the transmission: ${exception.message}"
              }
              val errorMessage = "Failed to receive files from ${user.name}, reason: ${additionalStatusMessage}"
              // Only the exception's cause is passed to the logger as the throwable.
              LOG.error(errorMessage, exception.cause)
              logStatus(user, "could not pack logs - $additionalStatusMessage")
            }
          }
        }
    }
    // Blocks until every callback has run, so clientLogs and statusToShow are final. With no
    // transmissions, allOf completes at once.
    CompletableFuture.allOf(*futures.toTypedArray()).get()

    if (statusToShow.isNotEmpty()) {
      // Runs on the UI thread and waits until the dialog is closed.
      application.invokeAndWait {
        Messages.showInfoMessage(project, statusToShow.joinToString(""), getProductName(null))
      }
    }

    // Entries follow the order in which transfers completed, not the order of the users.
    return clientLogs
  }
}
