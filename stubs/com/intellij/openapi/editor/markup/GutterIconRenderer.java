// Stand-in for the host IDE's renderer of a highlighter's gutter icon.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
}
