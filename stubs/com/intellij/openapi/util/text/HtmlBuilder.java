// Stand-in for the host IDE's HTML builder: escaped text and line breaks.
package com.intellij.openapi.util.text;

public final class HtmlBuilder {
  private final StringBuilder html = new StringBuilder();

  public HtmlBuilder append(String text) {
    html.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    return this;
  }

  public HtmlBuilder br() {
    html.append("<br/>");
    return this;
  }

  @Override
  public String toString() {
    return html.toString();
  }
}
