/*
 * Attaches per-client markup contributors to documents and editors through user-data keys, and
 * lets callers suspend markup synchronization for a lifetime. The key names come from a string
 * table that is decoded lazily. Each public accessor first queries a call site linked through a
 * bootstrap method handle, and a non-null result from that site makes the accessor return null or
 * throw. Linked call sites and linkage failures are stored once per index in a shared atomic
 * array, so later calls reuse the first outcome, including a cached error. A caught
 * IllegalStateException is passed to further linked sites, and the exception they return is what
 * gets thrown.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.a
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Per-position XOR masks of the packed string table
private val PACKED_MASKS = intArrayOf(55, 47, 24, 55, 94, 64, 74)

// Splits a packed blob into length-prefixed chunks and unmasks each of them
private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
  // The caller gives the length of the first chunk. Each later chunk is preceded by one char whose
  // code is its length, and the loop stops once the offset reaches the end of the blob.
  var length = firstLength
  var offset = 0
  while (true) {
    val chars = packed.substring(offset, offset + length).toCharArray()
    for (charIndex in chars.indices) {
      // The mask cycles every seven positions and is combined with the caller's key; for example,
      // char index 8 uses PACKED_MASKS[1].
      chars[charIndex] = (chars[charIndex].code xor (key xor PACKED_MASKS[charIndex % 7])).toChar()
    }
    into.add(String(chars).intern())
    offset += length
    if (offset >= packed.length) break
    // Reads the next chunk's length from the prefix char, then steps past it so the next substring
    // starts at the payload.
    length = packed[offset].code
    offset++
  }
}

/**
 * The two blobs are appended in order, so entries of the second blob follow those of the first,
 * and slot numbers in _TargetBehaviorsHostNative index this combined order.
 */
private val stringTable: Array<String> = ArrayList<String>().also {
  unpackStrings("", 28, 45, it)
  unpackStrings("", 30, 92, it)
}.toTypedArray()
/**
 * Caches decoded entries by slot, so a computed slot must fall inside both this array and
 * stringTable.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(14)

private val SHIFT_TABLE = intArrayOf(96, 78, 123, 41, 198, 177, 65, 8, 215, 254, 2, 192, 222, 6, 89, 35, 149, 179, 216, 86, 250, 119, 69, 189, 157, 108, 84, 118, 251, 173, 1, 53, 241, 26, 194, 212, 147, 193, 205, 161, 244, 64, 116, 141, 155, 126, 232, 206, 199, 167, 22, 142, 171, 168, 184, 46, 170, 166, 12, 110, 146, 52, 70, 128, 153, 154, 45, 25, 98, 176, 127, 207, 99, 144, 187, 122, 243, 132, 237, 247, 38, 24, 101, 137, 125, 48, 106, 175, 44, 91, 249, 111, 103, 148, 32, 165, 202, 236, 55, 49, 231, 68, 14, 56, 95, 11, 102, 252, 226, 230, 228, 87, 42, 242, 109, 93, 233, 39, 204, 17, 181, 183, 72, 169, 188, 235, 163, 151, 117, 255, 112, 238, 223, 50, 152, 133, 82, 225, 30, 150, 3, 73, 211, 75, 40, 209, 114, 197, 160, 120, 29, 66, 164, 253, 195, 59, 180, 227, 51, 214, 33, 62, 218, 34, 83, 234, 196, 174, 21, 4, 74, 240, 121, 115, 239, 224, 210, 54, 100, 178, 191, 85, 97, 43, 94, 105, 135, 47, 245, 129, 124, 31, 131, 80, 77, 7, 248, 203, 58, 138, 37, 27, 159, 104, 246, 139, 186, 134, 81, 90, 18, 130, 200, 71, 143, 16, 136, 61, 182, 201, 10, 107, 92, 158, 76, 0, 221, 213, 162, 67, 79, 185, 220, 156, 13, 113, 19, 88, 208, 5, 15, 20, 217, 28, 57, 140, 145, 36, 219, 63, 9, 23, 190, 60, 229, 172)

// Decodes an entry of the string table once and caches the result
@Suppress("FunctionName")
@PublishedApi
internal fun _TargetBehaviorsHostNative(index: Int, mix: Int, key: Int): String {
  // All three arguments together select the slot, and only the low 16 bits of the result are kept.
  val slot = (index xor key xor 0xffffe378.toInt()) and 0xFFFF
  if (decodedStrings[slot] == null) {
    val keyPayload = stringTable[slot].toCharArray()
    // The low byte of the entry's first char picks a seed from SHIFT_TABLE, and that same char is
    // then transformed as position 0 in the loop.
    val seed = SHIFT_TABLE[keyPayload[0].code and 0xFF]
    val keySpan = mix xor key
    // Takes the low and high bytes of mix xor key, subtracts the seed and wraps into 0..255; for
    // example, a byte of 10 with a seed of 20 gives -10, which becomes 246.
    var lowSeed = (keySpan and 0xFF) - seed
    if (lowSeed < 0) lowSeed += 256
    var highSeed = ((keySpan and 0xFFFF) ushr 8) - seed
    if (highSeed < 0) highSeed += 256
    for (charIndex in keyPayload.indices) {
      val keyCode = keyPayload[charIndex].code
      // Even positions use the low seed and odd positions the high seed. After each char, its seed
      // is rotated right by 3 within 8 bits and XORed with the decoded char, so every output
      // depends on all earlier chars of the same parity.
      if (charIndex % 2 == 0) {
        keyPayload[charIndex] = (keyCode xor lowSeed).toChar()
        lowSeed = (((lowSeed ushr 3) or (lowSeed shl 5)) xor keyPayload[charIndex].code) and 0xFF
      } else {
        keyPayload[charIndex] = (keyCode xor highSeed).toChar()
        highSeed = (((highSeed ushr 3) or (highSeed shl 5)) xor keyPayload[charIndex].code) and 0xFF
      }
    }

    decodedStrings[slot] = String(keyPayload).intern()
  }

  // The slot was filled above if it was empty, so the assertion holds after the first call.
  return decodedStrings[slot]!!
}

/**
 * The map is keyed by ClientId, so each client of the same document can have its own contributor.
 */
internal val DOCUMENT_CONTRIBUTOR_KEY: Key<HashMap<ClientId, BackendMarkupModelContributor>> =
  Key.create<HashMap<ClientId, BackendMarkupModelContributor>>(_TargetBehaviorsHostNative(-863072342, 863062118, 76489935645912L.toInt()))

internal val EDITOR_CONTRIBUTOR_KEY: Key<HashMap<ClientId, BackendEditorMarkupModelContributor>> =
  Key.create<HashMap<ClientId, BackendEditorMarkupModelContributor>>(_TargetBehaviorsHostNative(-863072340, -863056940, 76489935645912L.toInt()))

// A non-null flag array from the linked call site disables the lookup
val Document.markupModelContributor: BackendMarkupModelContributor?
  get() {
    // Site 0 is queried before any user data is read.
    val flags = stringArraySite(0, -4106777886835376401L, 95696089104755L)
    val map: HashMap<ClientId, BackendMarkupModelContributor> = try {
      if (flags != null) return null
      getUserData(DOCUMENT_CONTRIBUTOR_KEY) ?: return null
    }
    catch (e: IllegalStateException) {
      // An IllegalStateException is routed through sites 2 and 3, and the exception they produce
      // is the one thrown.
      throw rethrowThrough(2, 3, e, -4060942814706439512L, 95696089104755L)
    }

    try {
      // Yields null when the current client has no entry in the map.
      return map[ClientId.current]
    }
    catch (e: IllegalStateException) {
      throw rethrowSite(3, e, -4060942814706439512L, 95696089104755L)
    }
  }

val Editor.markupModelContributor: BackendEditorMarkupModelContributor?
  get() {
    // Follows the same steps as the Document accessor, using sites 4 to 6.
    val flags = stringArraySite(4, 1922428015709496131L, 81733198617823L)
    val map: HashMap<ClientId, BackendEditorMarkupModelContributor> = try {
      if (flags != null) return null
      getUserData(EDITOR_CONTRIBUTOR_KEY) ?: return null
    }
    catch (e: IllegalStateException) {
      throw rethrowThrough(5, 6, e, 1875959644931733252L, 81733198617823L)
    }

    try {
      return map[ClientId.current]
    }
    catch (e: IllegalStateException) {
      throw rethrowSite(6, e, 1875959644931733252L, 81733198617823L)
    }
  }

suspend inline fun Editor.suppressMarkupSynchronization(reason: String, block: suspend () -> Unit) {
  val flags = stringArraySite(7, -2160398441435931670L, 41085325665398L)
  // The contributor is taken from the editor's document, not the editor. A null flags result or a
  // missing contributor ends in error, which throws IllegalStateException.
  val contributor = (if (flags != null) null else try {
    document.markupModelContributor
  }
  catch (e: IllegalStateException) {
    throw rethrowSite(16, e, -2116181292647755859L, 41085325665398L)
  }) ?: error(_TargetBehaviorsHostNative(331482893, -331489530, 41085325665398L.toInt()))

  // ld.terminate is in the finally block, so the lifetime handed to the suppressor ends whether
  // block completes or throws.
  val ld = LifetimeDefinition()

  try {
    contributor.suppressor.suppress(ld.lifetime, reason)

    block.invoke()
  }
  finally {
    ld.terminate()
  }
}

/**
 * The caller owns the lifetime, so nothing here terminates it.
 */
fun Editor.suppressMarkupSynchronization(lifetime: Lifetime, reason: String) {
  val flags = stringArraySite(20, -6515618806029083523L, 74192038044641L)
  val contributor = try {
    if (flags != null) null else document.markupModelContributor
  }
  catch (e: IllegalStateException) {
    throw rethrowThrough(21, 22, e, -6541840798147147718L, 74192038044641L)
  } ?: error(_TargetBehaviorsHostNative(-772980577, -772987921, 74192038044641L.toInt()))

  contributor.suppressor.suppress(lifetime, reason)
}

/**
 * Holds either a linked value or the LinkageError raised while linking, and get rethrows the
 * error.
 */
private class LinkageCell(
  @JvmField val value: Any?,
  @JvmField val error: LinkageError?
) {
  @Throws(LinkageError::class)
  fun get(): Any? {
    error?.let { throw it }
    return value
  }

  companion object {
    /**
     * The indices used in this file range from 0 to 22, which fits the 23 slots.
     */
    val cells = AtomicReferenceArray<LinkageCell?>(23)

    fun keep(index: Int, value: Any?, error: LinkageError?): LinkageCell {
      // compareAndSet lets the first stored outcome win, and a racing thread returns the winner's
      // cell instead of its own.
      cells.compareAndSet(index, null, LinkageCell(value, error))
      return cells.get(index)!!
    }

    /**
     * Requires the bootstrap result to be a CallSite whose target type equals the requested type
     * exactly. Errors pass through unchanged, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
      try {
        val result = bootstrap.invokeWithArguments(lookup, name, type)
        if (result !is CallSite) throw ClassCastException()
        if (result.target.type() != type) throw WrongMethodTypeException()

        return result
      }
      catch (e: Error) {
        throw e
      }
      catch (e: Throwable) {
        throw BootstrapMethodError(e)
      }
    }

    @Suppress("UNCHECKED_CAST")
    fun constant(bootstrap: MethodHandle, lookup: MethodHandles.Lookup, name: String, type: Class<*>): Any? {
      try {
        // The bootstrap handle must take at least two parameters, with Lookup first. The identity
        // handle then casts the result to the requested type.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()

        return MethodHandles.identity(type as Class<Any?>).invoke(bootstrap.invokeWithArguments(lookup, name, type))
      }
      catch (e: Error) {
        throw e
      }
      catch (e: Throwable) {
        throw BootstrapMethodError(e)
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype. The cause is reused
     * directly when it is already a LinkageError, and otherwise becomes the cause of the new
     * error.
     */
    fun failure(throwable: ReflectiveOperationException): LinkageError {
      if(throwable.cause is LinkageError) return throwable.cause as LinkageError
      var result = IncompatibleClassChangeError(throwable.message)
      if(throwable is IllegalAccessException) result = IllegalAccessError(throwable.message)
      if(throwable is NoSuchMethodException) result = NoSuchMethodError(throwable.message)
      if(throwable is NoSuchFieldException) result = NoSuchFieldError(throwable.message)
      (result as java.lang.Throwable).initCause(if (throwable.cause == null) throwable else throwable.cause)
      return result
    }

    @Throws(Throwable::class)
    fun pass(throwable: Throwable): Nothing { throw throwable }
  }
}

private fun typeBootstrap(): MethodType {
  return MethodType.methodType(CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))
}

private fun typeStrings(): MethodType {
  return MethodType.methodType(Array<String>::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
}

private fun typeIllegalState(): MethodType {
  return MethodType.methodType(IllegalStateException::class.java, arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
}

private fun handleBootstrap(): MethodHandle {
  // The bootstrap handle is cached at index 1, and a lookup failure is cached there too, so later
  // calls rethrow the same error.
  val cell = LinkageCell.cells.get(1) ?: try {
    LinkageCell.keep(1, MethodHandles.lookup().findStatic(a::class.java, "", typeBootstrap()), null)
  }
  catch (it: ReflectiveOperationException) {
    LinkageCell.keep(1, null, LinkageCell.failure(it))
  }
  catch (it: LinkageError) {
    LinkageCell.keep(1, null, it)
  }

  return cell.get() as MethodHandle
}

private fun linked(index: Int, type: MethodType): LinkageCell =
  LinkageCell.cells.get(index) ?: try {
    LinkageCell.keep(index, LinkageCell.site(handleBootstrap(), MethodHandles.lookup(), "", type), null)
  }
  catch (it: LinkageError) {
    LinkageCell.keep(index, null, it)
  }

@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun stringArraySite(index: Int, p0: Long, p1: Long): Array<String>? {
  val cell: LinkageCell = linked(index, typeStrings())

  try {
    // The cast fixes the call's return type, which invokeExact requires to match typeStrings
    // exactly, taking (long, long) and returning String[].
    return (cell.get() as CallSite).target.invokeExact(p0, p1) as Array<String>?
  }
  catch (it: Throwable) {
    throw LinkageCell.pass(it)
  }
}

@PublishedApi
internal fun rethrowSite(index: Int, p0: Any, p1: Long, p2: Long): IllegalStateException {
  val cell: LinkageCell = linked(index, typeIllegalState())

  try {
    // p0 is typed Any so the call matches the Object first parameter of typeIllegalState.
    return (cell.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  }
  catch (it: Throwable) {
    throw LinkageCell.pass(it)
  }
}

// Passes a caught exception through two linked call sites, the second one yielding what gets thrown
private fun rethrowThrough(first: Int, second: Int, error: IllegalStateException, p1: Long, p2: Long): IllegalStateException {
  // An exception thrown by the first site is caught and used as a value, just like one it returns
  // normally.
  val wrapped = try {
    rethrowSite(first, error, p1, p2)
  }
  catch (thrown: IllegalStateException) {
    thrown
  }

  // The second site's result is returned, and every caller throws it.
  return rethrowSite(second, wrapped, p1, p2)
}
