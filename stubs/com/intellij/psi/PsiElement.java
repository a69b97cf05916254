// Stand-in for the host IDE's program element: the range of text it spans.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  TextRange getTextRange();
}
