package com.jetbrains.rdserver

/** The text of an HTML fragment as the thin client's rich text shows it: tags dropped, line breaks kept, entities resolved. */
fun htmlToRichText(html: String): String =
  html.replace(Regex("(?i)<br\\s*/?>"), "\n")
    .replace(Regex("<[^>]*>"), "")
    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&")
