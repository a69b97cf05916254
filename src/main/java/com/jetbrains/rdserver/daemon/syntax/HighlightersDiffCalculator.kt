/*
 * Diffs two highlighter iterators that must both yield ascending start offsets, returning old
 * highlighters to remove and new ones to add. calculateDiff walks them in one merge pass, and
 * toList drains an iterator and then disposes it.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

internal var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

// Returns the old highlighters to remove and the new highlighters to add.
internal fun <TOld, TNew> calculateDiff(
    oldHighlighters: THighlighterIterator<TOld>,
    newHighlighters: THighlighterIterator<TNew>,
): Pair<List<TOld>, List<TNew>> {
    val removed = ArrayList<TOld>()
    val added = ArrayList<TNew>()
    while (!oldHighlighters.atEnd() || !newHighlighters.atEnd()) {
        // An old highlighter starting before the current new one has no counterpart, so it is
        // removed.
        while (!oldHighlighters.atEnd() && (newHighlighters.atEnd() || oldHighlighters.start < newHighlighters.start)) {
            removed.add(oldHighlighters.current)
            oldHighlighters.advance()
        }
        while (!newHighlighters.atEnd() && (oldHighlighters.atEnd() || oldHighlighters.start > newHighlighters.start)) {
            added.add(newHighlighters.current)
            newHighlighters.advance()
        }

        // With equal starts the pair matches only if ends and keys also match: starts 10, ends 15
        // and 20 gives one removal plus one addition. Equal-start runs pair up in iteration order.
        if (!oldHighlighters.atEnd() && !newHighlighters.atEnd()) {
            if (oldHighlighters.start != newHighlighters.start
                || oldHighlighters.end != newHighlighters.end
                || !oldHighlighters.textAttributesKeys.contentEquals(newHighlighters.textAttributesKeys)
            ) {
                removed.add(oldHighlighters.current)
                added.add(newHighlighters.current)
            }
            newHighlighters.advance()
            oldHighlighters.advance()
        }
    }
    assert(oldHighlighters.atEnd() && newHighlighters.atEnd())
    return Pair(removed, added)
}

internal fun <T> THighlighterIterator<T>.toList(): List<T> {
    val result = ArrayList<T>()
    // The finally block disposes the iterator even when advance or current throws.
    try {
        while (!atEnd()) {
            result.add(current)
            advance()
        }
    } finally {
        dispose()
    }
    return result
}
