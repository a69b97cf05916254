/*
 * Builds a summary of a two-certificate client/server pair: it works out which certificate the
 * other one issued, reads the client's subject attributes into cleaned fields, and takes a SHA-3
 * fingerprint of the server certificate. Message and pattern texts come from a companion table of
 * packed strings that is unpacked once when the class loads and decoded lazily by decryptString.
 * The companion init must finish before any instance init runs, because every error message and
 * stripRegex depend on its arrays.
 */
package com.jetbrains.rdserver.clientjoin

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.util.getSha3Fingerprint
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import java.security.cert.X509Certificate
import java.util.Date

class CertificateInfo(certificates: List<X509Certificate>) {

  companion object {
    /**
     * Holds the raw packed strings in the order they were unpacked, and decryptString addresses
     * them by slot index.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazy cache parallel to encryptedStrings, so each slot is decoded at most once.
     */
    private val decryptedStrings: Array<String?>
    private val stripRegex: Regex

    init {
      // Holds 20 slots, so both blobs together may yield at most 20 chunks, or strings[count++]
      // throws.
      val strings = arrayOfNulls<String>(20)
      var count = 0
      // Two packed blobs: every chunk is followed by the length of the next one and is xored with the blob key
      var blob = ""
      var blobKey = 118
      var chunkLength = 19
      var position = -1
      var secondBlob = false
      // Each pass cuts one chunk, then either reads the next chunk's length or switches to the
      // second blob. The loop ends after the second blob is used up.
      while (true) {
        // Starting at -1 makes the first chunk begin at 0. On later passes this step skips the
        // length character just read.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 2
            1 -> 18
            2 -> 91
            3 -> 34
            4 -> 52
            5 -> 61
            else -> 58
          }
          // Each character is XORed with blobKey XOR a mask that cycles with period 7. For
          // example, with blobKey 118 and j = 0, the mask is 2 and the character is XORed with
          // 116.
          chars[j] = (chars[j].code xor (blobKey xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        // position now points at the character after the chunk, which holds the length of the next
        // chunk.
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) break
        secondBlob = true
        // The second blob restarts with its own key and first-chunk length. Chunks from it
        // continue filling strings after those of the first blob.
        blob = ""
        blobKey = 21
        chunkLength = 17
        position = -1
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(20)
      // Must run after both arrays are assigned, because decryptString reads them.
      stripRegex = Regex(decryptString(-1765795309, -1765788955, 38691594587019L.toInt()))
    }

    // Decodes a packed string on first use and caches it
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id XOR key XOR 0x518b are used. The result must fall below 20 and
      // name a filled slot, or the next lines throw.
      val index = (id xor key xor 0x518b) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first packed character selects a shift from this 256-entry table.
        // The else branch covers 255.
        val shift = when (chars[0].code and 0xff) {
          0 -> 149
          1 -> 41
          2 -> 67
          3 -> 100
          4 -> 207
          5 -> 182
          6 -> 80
          7 -> 254
          8 -> 40
          9 -> 224
          10 -> 236
          11 -> 57
          12 -> 16
          13 -> 219
          14 -> 89
          15 -> 91
          16 -> 148
          17 -> 2
          18 -> 120
          19 -> 247
          20 -> 168
          21 -> 49
          22 -> 241
          23 -> 205
          24 -> 9
          25 -> 255
          26 -> 245
          27 -> 235
          28 -> 94
          29 -> 22
          30 -> 52
          31 -> 169
          32 -> 129
          33 -> 3
          34 -> 150
          35 -> 227
          36 -> 215
          37 -> 10
          38 -> 118
          39 -> 146
          40 -> 68
          41 -> 147
          42 -> 36
          43 -> 144
          44 -> 176
          45 -> 174
          46 -> 233
          47 -> 92
          48 -> 133
          49 -> 240
          50 -> 27
          51 -> 90
          52 -> 211
          53 -> 35
          54 -> 65
          55 -> 106
          56 -> 234
          57 -> 115
          58 -> 86
          59 -> 64
          60 -> 179
          61 -> 7
          62 -> 220
          63 -> 117
          64 -> 225
          65 -> 111
          66 -> 199
          67 -> 194
          68 -> 83
          69 -> 237
          70 -> 116
          71 -> 157
          72 -> 43
          73 -> 24
          74 -> 221
          75 -> 229
          76 -> 230
          77 -> 46
          78 -> 138
          79 -> 244
          80 -> 63
          81 -> 70
          82 -> 33
          83 -> 160
          84 -> 246
          85 -> 178
          86 -> 165
          87 -> 159
          88 -> 226
          89 -> 99
          90 -> 192
          91 -> 232
          92 -> 108
          93 -> 201
          94 -> 131
          95 -> 228
          96 -> 38
          97 -> 191
          98 -> 45
          99 -> 93
          100 -> 123
          101 -> 223
          102 -> 96
          103 -> 186
          104 -> 209
          105 -> 152
          106 -> 78
          107 -> 69
          108 -> 72
          109 -> 26
          110 -> 184
          111 -> 249
          112 -> 29
          113 -> 158
          114 -> 242
          115 -> 202
          116 -> 124
          117 -> 126
          118 -> 212
          119 -> 141
          120 -> 218
          121 -> 53
          122 -> 139
          123 -> 114
          124 -> 18
          125 -> 109
          126 -> 208
          127 -> 172
          128 -> 222
          129 -> 37
          130 -> 153
          131 -> 180
          132 -> 66
          133 -> 17
          134 -> 95
          135 -> 34
          136 -> 204
          137 -> 1
          138 -> 23
          139 -> 195
          140 -> 216
          141 -> 217
          142 -> 14
          143 -> 145
          144 -> 5
          145 -> 58
          146 -> 0
          147 -> 162
          148 -> 155
          149 -> 122
          150 -> 213
          151 -> 42
          152 -> 28
          153 -> 44
          154 -> 248
          155 -> 71
          156 -> 167
          157 -> 15
          158 -> 239
          159 -> 142
          160 -> 251
          161 -> 183
          162 -> 163
          163 -> 62
          164 -> 32
          165 -> 59
          166 -> 187
          167 -> 110
          168 -> 31
          169 -> 132
          170 -> 210
          171 -> 154
          172 -> 164
          173 -> 151
          174 -> 238
          175 -> 51
          176 -> 30
          177 -> 113
          178 -> 214
          179 -> 11
          180 -> 161
          181 -> 134
          182 -> 181
          183 -> 8
          184 -> 103
          185 -> 173
          186 -> 4
          187 -> 119
          188 -> 60
          189 -> 81
          190 -> 250
          191 -> 104
          192 -> 25
          193 -> 130
          194 -> 105
          195 -> 85
          196 -> 128
          197 -> 13
          198 -> 112
          199 -> 197
          200 -> 82
          201 -> 87
          202 -> 177
          203 -> 125
          204 -> 98
          205 -> 137
          206 -> 73
          207 -> 189
          208 -> 252
          209 -> 196
          210 -> 76
          211 -> 84
          212 -> 170
          213 -> 107
          214 -> 143
          215 -> 21
          216 -> 56
          217 -> 140
          218 -> 97
          219 -> 19
          220 -> 101
          221 -> 175
          222 -> 48
          223 -> 231
          224 -> 102
          225 -> 200
          226 -> 12
          227 -> 203
          228 -> 39
          229 -> 135
          230 -> 61
          231 -> 193
          232 -> 127
          233 -> 54
          234 -> 55
          235 -> 77
          236 -> 188
          237 -> 156
          238 -> 121
          239 -> 20
          240 -> 47
          241 -> 243
          242 -> 136
          243 -> 198
          244 -> 185
          245 -> 74
          246 -> 171
          247 -> 190
          248 -> 75
          249 -> 6
          250 -> 79
          251 -> 206
          252 -> 88
          253 -> 253
          254 -> 50
          else -> 166
        }
        val mixed = seed xor key
        // The two 8-bit starting keys come from the low and high bytes of seed XOR key, minus the
        // shift, wrapped into 0..255. For example, low byte 10 with shift 40 gives -30, which
        // becomes 226.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each character, that key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so decoding must
        // go strictly left to right.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Null when the subject has no serial number attribute or has more than one.
   */
  val serialNumber: String?
  val commonName: String
  val clientId: ClientId
  val title: String
  val fingerprint: String
  /**
   * Unlike the other text fields, this keeps its raw value, with no characters removed.
   */
  val pseudonym: String?
  val notBefore: Date

  /**
   * Removes every match of the companion's stripRegex. It is applied to the serial number, title
   * and unique identifier.
   */
  private fun stripPattern(s: String): String = stripRegex.replace(s, "")

  private fun stripNotAllowed(s: String): String {
    // Common names are filtered with the platform's shared not-allowed-characters pattern instead
    // of stripRegex.
    return RdConstants.notAllowedNameCharactersRegex.replace(s, "")
  }

  /**
   * Flattens every RDN value of the given type into strings. singleOrNull returns null both when
   * the attribute is missing and when it appears more than once, so duplicates count as absent.
   */
  private fun findAttribute(name: X500Name, identifier: ASN1ObjectIdentifier): String? {
    return name.getRDNs(identifier).asSequence()
      .flatMap { it.typesAndValues.toList().asSequence() }
      .map { it.value.toString() }
      .singleOrNull()
  }

  init {
    // Long.toInt keeps only the low 32 bits. That single key is shared by every decryptString call
    // below.
    val stringKey = 65389037553761L.toInt()
    when {
      // Exactly two certificates are accepted. Any other count, including zero, throws an
      // IllegalArgumentException naming the count and each subject.
      certificates.size == 2 -> {
        val clientCert: X509Certificate
        val serverCert: X509Certificate
        // The client certificate is the one issued by the other (server) certificate
        if (certificates[0].subjectX500Principal == certificates[1].issuerX500Principal) {
          clientCert = certificates[1]
          serverCert = certificates[0]
        }
        else if (certificates[0].issuerX500Principal == certificates[1].subjectX500Principal) {
          clientCert = certificates[0]
          serverCert = certificates[1]
        }
        else {
          // Neither certificate issued the other, so construction fails with an
          // IllegalStateException.
          error(decryptString(-1839506963, 1839503126, stringKey))
        }
        // Only the client's subject is parsed. The server certificate is used only for the
        // fingerprint.
        val name = X500Name.getInstance(clientCert.subjectX500Principal.encoded)

        notBefore = clientCert.notBefore
        serialNumber = findAttribute(name, BCStyle.SERIALNUMBER)?.let { stripPattern(it) }
        // A missing or duplicated common name, title or unique identifier stops construction with
        // an error. The serial number and pseudonym may instead be null.
        commonName = findAttribute(name, BCStyle.CN)?.let { stripNotAllowed(it) } ?: error(decryptString(-1839506969, 1839520182, stringKey))
        title = findAttribute(name, BCStyle.T)?.let { stripPattern(it) } ?: error(decryptString(-1839506971, 1839523491, stringKey))
        // The cleaned unique identifier becomes the ClientId.
        clientId = ClientId(findAttribute(name, BCStyle.UNIQUE_IDENTIFIER)?.let { stripPattern(it) } ?: error(decryptString(-1839506949, 1839508965, stringKey)))
        fingerprint = getSha3Fingerprint(serverCert)
        pseudonym = findAttribute(name, BCStyle.PSEUDONYM)
      }
      else -> {
        // The message joins a decoded prefix, the certificate count, a decoded separator and the
        // comma-separated subject names.
        throw IllegalArgumentException(
          decryptString(-1839506961, 1839518111, stringKey) + certificates.size +
          decryptString(-1839506964, -1839514502, stringKey) +
          certificates.joinToString { it.subjectX500Principal.toString() }
        )
      }
    }
  }

}
