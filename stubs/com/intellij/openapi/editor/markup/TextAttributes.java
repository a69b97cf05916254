// Stand-in for the host IDE's text attributes: the colors text is drawn with.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.Objects;

public final class TextAttributes {
  private final Color foregroundColor;
  private final Color backgroundColor;

  public TextAttributes(Color foregroundColor, Color backgroundColor) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Equality uses only these two colors; the real class also compares font and effects.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof TextAttributes && Objects.equals(((TextAttributes)o).foregroundColor, foregroundColor)
           && Objects.equals(((TextAttributes)o).backgroundColor, backgroundColor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(foregroundColor, backgroundColor);
  }
}
