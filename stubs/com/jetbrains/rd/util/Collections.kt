// Stand-in for the rd library's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination

/** Puts the pair in the map for as long as the lifetime lives; a key may be added only once. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(!containsKey(key)) { "key is already in the map: $key" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}

fun <K, V> Map<K, V>.first(): Map.Entry<K, V> = entries.first()

fun <K, V> Map<K, V>.firstOrNull(): Map.Entry<K, V>? = entries.firstOrNull()
